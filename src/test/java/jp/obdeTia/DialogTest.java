/*
 * Drives the in-game dialogs of the running app. Dialogs wait in the system helper's circular
 * dialogQueue, and tests answer them with touches at game coordinates and frames run by hand, so
 * most tests size the surface first. Helpers find a button's centre from the dialog's slots and
 * card rects, and callbacks record each answer in answers. Other tests cover the queue helpers,
 * the back key, the terms alert kept in preferences, and the EU notice and age gate at startup.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.obdeTia.SystemHelper.MessageDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogTest extends AppTestBase {
    @Rule
    public TestName test = new TestName();
    private final StringBuilder answers = new StringBuilder();

    /** The consent tests start with no age stored, so the startup flow opens. */
    @Override
    protected void beforeStart() throws Exception {
        // Only tests whose names start with "consent" skip storing the age, so the age gate opens
        // at startup.
        if (!test.getMethodName().startsWith("consent")) {
            super.beforeStart();
        }
    }

    private MessageDialog head() {
        return app.systemHelper.dialogQueue.head;
    }

    private MessageDialog dialog(String message, String... choices) {
        // With one choice the second is null. Callbacks append the message and 0 or 1, for example
        // "q1 ".
        return app.systemHelper.showDialog(new MessageDialog(null, message, choices[0], choices.length > 1 ? choices[1] : null, null) {
            @Override
            public void onPositive() {
                answers.append(message + "0 ");
            }

            @Override
            public void onNegative() {
                answers.append(message + "1 ");
            }
        });
    }

    // finger down, a frame, finger up, then the frames that run the button and close the dialog
    private void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Frames between down and up let the frame loop take each queued event in turn.
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(8);
    }

    // the centre of button j of the open dialog, once its opening zoom has settled
    private float[] button(int j) {
        // 14 frames let the opening zoom settle before the slots are read.
        frames(14);
        int[] r = app.systemHelper.rects[head().cardIds[j]];
        // Adds a quarter of the card rect's width and height to the slot, then 10 up. For example,
        // slot (100, 500) with a 200 by 80 rect gives (150, 510).
        return new float[] {head().slotX[j] + r[2] / 4f, head().slotY[j] + r[3] / 4f - 10};
    }

    private MessageDialog tap(int j) {
        MessageDialog d = head();
        float[] p = button(j);
        press(p[0], p[1]);
        return d;
    }

    private void back() {
        // Sends down and then up, as a real back press does, since the down only starts tracking.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void dialogAnsweredByTouchRunsItsCallbackThenClosesAndAdsResume() {
        surface(720, 1280);
        assertFalse(app.systemHelper.hasDialog());
        dialog("q", "yes", "no");
        // An open dialog makes the ad controller report ad-free; it stops once the dialog closes.
        assertTrue(app.adController.isAdFree());
        // Button 1 is "no", so answers records "q1 ".
        tap(1);
        assertEquals("q1 ", answers.toString());
        assertNull(head());
        assertFalse(app.adController.isAdFree());
    }

    @Test
    public void linkLinesAreTappedWhereTheyAreDrawn() {
        surface(720, 1280);
        MessageDialog d = app.systemHelper.showError("t", "m1\nm2");
        MessageDialog.ChoiceItem link = new MessageDialog.ChoiceItem("link") {};
        app.systemHelper.addDialogLink(link);
        frames(14);
        int[][] r = app.systemHelper.rects;
        // the middle of the four text lines (title, two message lines, link; the title 7 apart)
        float mid = d.slotY[0] - d.gapY - (r[11][3] / 2 + 4 * 20 + 7 + r[17][3] / 2) / 2f + d.labelOffset;
        // The title lies 33 above the middle and the link 34 below; a title tap must leave the
        // link undone.
        press(AppContext.screenWidth / 2f, mid - 33); // the title
        assertFalse(link.done);
        press(AppContext.screenWidth / 2f, mid + 34); // the link
        assertTrue(link.done);
    }

    @Test
    public void touchesReachTheFrameLoopInGameCoordinates() {
        surface(720, 1280);
        frames(70);
        // A y of -20 lies in the gap above the canvas and still maps back exactly.
        touch(MotionEvent.ACTION_DOWN, 100, -20);
        frames(1);
        // One frame drains the queue and applies the down.
        assertTrue(AppContext.pendingEvents.isEmpty());
        assertEquals(100, AppContext.touch.x, 0.01);
        assertEquals(-20, AppContext.touch.y, 0.01);
        assertTrue(AppContext.touch.pressFrames > 0);
        touch(MotionEvent.ACTION_MOVE, 130, 40);
        frames(1);
        // The move from (100, -20) to (130, 40) gives deltas of 30 and 60.
        assertEquals(30, AppContext.touch.deltaX, 0.01);
        assertEquals(60, AppContext.touch.deltaY, 0.01);
        touch(MotionEvent.ACTION_UP, 130, 40);
        frames(1);
        assertEquals(-1, AppContext.touch.pressFrames);
    }

    @Test
    public void secondDialogWaitsAndStrayTouchesAnswerNothing() {
        surface(640, 960);
        MessageDialog first = dialog("a", "yes", "no");
        dialog("b", "ok");
        assertEquals(2, AppContext.countItems(app.systemHelper.dialogQueue));
        // The second dialog waits behind the first, and the waiting one is marked solid.
        assertTrue(head().next.solid);
        frames(1);
        // A press during the zoom-in answers nothing.
        press(first.slotX[0] + 40, first.slotY[0] + 10); // still zooming in
        float[] p = button(0);
        press(p[0], 20); // above the buttons
        // A press that slides 200 down before release answers nothing either.
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        frames(1);
        touch(MotionEvent.ACTION_MOVE, p[0], p[1] + 200); // slid off the button
        frames(1);
        touch(MotionEvent.ACTION_UP, p[0], p[1] + 200);
        frames(8);
        assertEquals("", answers.toString());
        // Only now does a tap answer the first dialog, and head passes to "b".
        assertSame(first, tap(0));
        assertEquals("b", head().message);
        tap(0);
        assertEquals("a0 b0 ", answers.toString());
        assertNull(head());
    }

    @Test
    public void queueHelpersKeepTheCircleAsTheDialogsWalkIt() {
        AppContext.Queue<MessageDialog> queue = new AppContext.Queue<MessageDialog>();
        MessageDialog[] d = new MessageDialog[3];
        for (int i = 0; i < 3; i++) {
            AppContext.enqueue(d[i] = new MessageDialog(null, "m", "ok", null, null) {}, queue);
        }
        MessageDialog a = d[0], b = d[1], c = d[2];
        assertSame(a, queue.head);
        assertSame(a, c.next);
        // After b is removed, a links straight to c.
        AppContext.unlink(b, queue);
        assertSame(c, a.next);
        assertEquals(2, AppContext.countItems(queue));
        // Unlinking b again changes nothing, since b is no longer in the circle; removing head a
        // then leaves c alone, linked to itself.
        AppContext.unlink(b, queue);
        AppContext.unlink(a, queue);
        assertSame(c, queue.head);
        assertSame(c, queue.head);
        assertSame(c, c.next);
        AppContext.unlink(c, queue);
        assertNull(queue.head);
        assertEquals(0, AppContext.countItems(queue));
    }

    @Test
    public void backIsTakenByAnOpenDialogElseClosesTheApp() {
        surface(640, 960);
        // With no end ad, back on an empty queue goes straight to finishing.
        app.config.skipEndAd = true; // no end ad on the way out
        app.systemHelper.showNetworkError();
        assertEquals("Could not connect to the Network", head().message);
        // While the network error dialog is open, back leaves the activity running.
        back();
        assertFalse(controller.get().isFinishing());
        tap(0);
        back();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void termsAgreementIsStoredOnceAndDisagreeFinishes() {
        // Counts the dialogs already shown, so the checks below compare only new ones.
        int shown = ShadowDialog.getShownDialogs().size();
        app.systemHelper.showRawAlert("Terms", "agreement", true);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms", shadowOf(alert).getTitle());
        TextView text = (TextView) ((ScrollView) shadowOf(alert).getView()).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Terms of use\n"));
        // Disagreeing finishes the activity and stores nothing, so the agreement stays 0.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, prefs("alertAgreement").getInt("agreement", 0));

        app.systemHelper.showRawAlert("Terms", "agreement", true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs("alertAgreement").getInt("agreement", 0));
        // Once agreement is stored, this call shows no new dialog: the count rises by 2, not 3.
        app.systemHelper.showRawAlert("Terms", "agreement", true);
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());

        // Without the agreement flag, a notice shows even after agreement: one full-width OK
        // button with the negative button gone.
        app.systemHelper.showRawAlert("Terms", "agreement", false);
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shown + 3, ShadowDialog.getShownDialogs().size());
        assertEquals("ＯＫ", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(android.view.View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentInEuNoticeHoldsTheIntroThenAgeGateStoresAgeAndLoadsAds() throws Exception {
        // The de-DE locale puts the device in the EU, so the notice opens first and holds the
        // intro for 200 frames.
        surface(640, 960);
        assertEquals("*infomation*", head().title);
        frames(200);
        assertTrue(app.gameScene.introActive);
        // Agreeing stores isCheck 1 and opens the age gate.
        tap(0);
        assertEquals(1, prefs("checkEU").getInt("isCheck", 0));
        assertTrue(head().message.contains("How old are you?"));
        // Choice 1 asks to confirm 13 to 17. Choice 1 there goes back to the question, then choice
        // 1 and 0 confirm it, storing age 1, which also becomes the ad controller's age level.
        tap(1);
        assertEquals("Your age is\u301413\u301c17\u3015", head().message);
        tap(1);
        assertTrue(head().message.contains("How old are you?"));
        tap(1);
        tap(0);
        assertNull(head());
        assertEquals(1, prefs("checkAGE").getInt("age", -1));
        assertEquals(1, app.adController.ageLevel);
        waitFor(() -> !server.requests("adServerDataLoad.php").isEmpty());
        frames(70);
        assertFalse(app.gameScene.introActive);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentInEuEndAppFinishes() {
        surface(640, 960);
        // Choosing end on the notice finishes the activity and stores nothing.
        tap(1);
        assertTrue(controller.get().isFinishing());
        assertEquals(0, prefs("checkEU").getInt("isCheck", 0));
    }

    @Test
    public void consentOutsideEuOpensTheAgeGateOnly() {
        // Outside the EU no consent dialog opens; only the age gate is queued.
        assertFalse(app.gameScene.consentDialogOpen);
        assertEquals(1, AppContext.countItems(app.systemHelper.dialogQueue));
        assertTrue(head().message.contains("How old are you?"));
    }
}
