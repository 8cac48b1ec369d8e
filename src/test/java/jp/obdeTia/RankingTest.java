/*
 * Tests the ranking features end to end against the stub server. They cover the my-rank request
 * and the card it may award, and the percentile bands that choose the message and card tier. They
 * also cover the rule for replacing a saved card, the card board with sharing and naming, the
 * paged ranking list and its network-error screen. The share choosers are tested with and without
 * share apps installed. Tests seed other players by posting to ranking2.php, start a surface and
 * the intro frames, then drive the game with taps at game coordinates and frame steps. They read
 * the results from RankingView, SystemHelper's dialog queue, the renderer's drawn keys and the
 * started intents.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;

import common.AdSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** My rank and rank cards, the cards board, the ranking board and sharing. */
public class RankingTest extends AppTestBase {

    @Before
    public void freshFileProviderRoots() throws Exception {
        // FileProvider keeps, in a static, the roots of the first app started in this JVM; each test has its own data dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void myRankIsShownThenABetterCardIsSavedShownAndClosed() throws Exception {
        // Nine others score 100..180. Only 180 beats 175, so it ranks 2 of 10, top 20%, which
        // earns tier 1.
        for (int i = 0; i < 9; i++) {
            seed("o" + i, 0, 100 + i * 10);
        }
        start();
        RankingView view = app.rankingView;
        view.requestMyRank(175, 0);
        waitFor(() -> dialog() != null);
        Map<String, String> sent = server.requests("rankingOnlyMyRank.php").get(0);
        assertEquals("score1", sent.get("scoreNo"));
        assertEquals("175", sent.get("score"));
        assertEquals("YOUR RANK", dialog().title);
        assertEquals("****** Top Ranking 20% ******\n\nIf you Just Top Ranking 50% Over \nyou will be get the RANK CARD!!", dialog().message);
        // myRankState is 0 while the rank dialog is up and -1 once it is answered.
        assertEquals(0, view.myRankState);
        answer(0);
        assertEquals(-1, view.myRankState);
        assertEquals(1, view.cardRanks[0]);
        assertEquals(1, app.systemHelper.readNumberRecord("rcR0").intValue());
        assertEquals("175", app.systemHelper.readStringRecord("rcS0"));
        // cardState 1 shows the new card; the close tap moves it to 2, and a few frames later it
        // returns to -1.
        assertEquals(1, view.cardState);
        assertNotNull(view.cardTextures[0]);
        frames(10);
        assertTrue(drawn("Congratulations!"));
        tap(290, 90); // the close button
        assertEquals(2, view.cardState);
        frames(10);
        assertEquals(-1, view.cardState);
        assertEquals(-1, view.newCardSlot);
        // a request that fails takes the progress off and changes nothing
        AdSettings.phpUrl = "http://127.0.0.1:1/php/";
        view.requestMyRank(500, 0);
        // A pendingCount of 0 means the progress indicator has been taken off.
        waitFor(() -> app.systemHelper.pendingCount() == 0);
        assertNull(dialog());
        assertEquals(1, view.cardRanks[0]);
    }

    @Test
    public void percentileBandEdgesPickTheMessageAndTheCardTier() throws Exception {
        for (int i = 1; i < 1000; i++) {
            seed("o" + i, 0, i);
        }
        start();
        // with 999 others scoring 1..999, the score 1000 - r ranks r of 1000
        int[] ranks = {501, 500, 301, 300, 151, 150, 101, 100, 51, 50, 11, 10, 2, 1};
        // The shown percentage is r/10 rounded up to a whole number at 1% and above, for example
        // 50.1 gives 51 and 1.1 gives 2; ranks 2 and 1 show 0.2 and 0.1.
        String[] tops = {"51", "50", "31", "30", "16", "15", "11", "10", "6", "5", "2", "1", "0.2", "0.1"};
        for (int i = 0; i < ranks.length; i++) {
            app.rankingView.requestMyRank(1000 - ranks[i], 0);
            waitFor(() -> dialog() != null);
            assertTrue(dialog().message, dialog().message.startsWith("****** Top Ranking " + tops[i] + "% ******"));
            answer(0);
            // The expected tier is (i+1)/2-1. Rank 501 gives -1, no card; 500 and 301 give 0; 300
            // and 151 give 1; and so on up to rank 1, which gives 6. The band edges are therefore
            // 50, 30, 15, 10, 5, 1 and 0.1 percent. Each later request scores higher, so its card
            // replaces the one in slot 0.
            assertEquals("rank " + ranks[i], (i + 1) / 2 - 1, app.rankingView.cardRanks[0]);
        }
    }

    @Test
    public void aSavedCardGivesWayOnlyToAnEqualOrBetterTierWithAHigherScore() throws Exception {
        RankingView view = app.rankingView;
        // The return value is the percentage 3/10·100 = 30, which is tier 1, saved to slot 1.
        assertEquals(30f, view.registerRank(3, 10, 500, 1), 0.001f);
        assertEquals(1, view.cardRanks[1]);
        view.registerRank(4, 10, 900, 1); // worse tier, higher score
        view.registerRank(3, 10, 500, 1); // same tier, equal score
        view.registerRank(1, 10, 400, 1); // better tier, lower score
        // None of the three calls above replaced the saved card.
        assertEquals(1, app.systemHelper.readNumberRecord("rcR1").intValue());
        assertEquals("500", app.systemHelper.readStringRecord("rcS1"));
        view.registerRank(2, 10, 501, 1); // same tier, higher score
        assertEquals("501", app.systemHelper.readStringRecord("rcS1"));
        view.registerRank(1, 10, 502, 1); // better tier, higher score
        // 10% is tier 3, better than tier 1, and 502 beats 501, so the card is replaced.
        assertEquals(3, app.systemHelper.readNumberRecord("rcR1").intValue());
        assertEquals(3, view.cardRanks[1]);
        // Slot 0 was never written, because each slot keeps its own records.
        assertNull(app.systemHelper.readNumberRecord("rcR0"));
    }

    @Test
    public void aCardOnTheBoardOpensSharesAndTakesTheName() throws Exception {
        // A tier-2 card is written to slot 0 before start, so the board loads it.
        app.systemHelper.writeIntFile("rcR0", 2);
        app.systemHelper.writeStringFile("rcS0", "500");
        install("com.twitter.android", "X");
        install("jp.naver.line.android", "LINE");
        app.imageShare = true;
        start();
        RankingView view = app.rankingView;
        assertEquals(2, view.cardRanks[0]);
        // Places card 0 at (100,400) so that the tap below lands on it.
        view.setCardTransform(0, 100, 400, 15);
        view.setVisible(true);
        tap(100, 400);
        assertEquals(0, view.viewingSlot);
        frames(10);
        tap(100, 295); // the share button
        // With imageShare set, the intent carries the card as a PNG through the FileProvider, and
        // the text states tier 2 as Top 15%.
        Intent shared = chosen();
        assertEquals("com.twitter.android", shared.getComponent().getPackageName());
        assertEquals("image/png", shared.getType());
        assertEquals("content://jp.obdeTia.fileprovider/images/shared_image.png", shared.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("Program\nRank Top 15%CARD!\n\n\n*** FreeGame! ***", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, app.shareMode);
        tap(210, 295); // LINE
        assertEquals("jp.naver.line.android", chosen().getComponent().getPackageName());
        // Tapping the card opens the name dialog once the 70 frames have run.
        tap(160, 190); // the card itself
        frames(70);
        assertEquals(1, nameDialogs());
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("Ann");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ann", app.userName);
        waitFor(() -> !server.requests("playerDataUPDATE.php").isEmpty());
        assertEquals("Ann", server.requests("playerDataUPDATE.php").get(0).get("userNameEN"));
        // Keeps the old texture so the assert can show the card is redrawn with the new name on
        // the next frame.
        GlTexture card = view.cardTextures[0];
        frames(1);
        assertNotSame(card, view.cardTextures[0]);
        tap(290, 90); // the close button
        assertEquals(-1, view.viewingSlot);
    }

    @Test
    public void rankingBoardListsTheRowsTurnsThePageAndCloses() throws Exception {
        // Eleven others score 100..1100; o11 is then given an English name and shows as the top
        // row.
        for (int i = 1; i <= 11; i++) {
            seed("o" + i, 0, 100 * i);
        }
        post("playerDataUPDATE.php", "UUID=o11&userNameEN=Bob");
        start();
        RankingView view = app.rankingView;
        // Sets this player's best for stages 1 and 2; with 10 on stage 1 the player ranks last, 12
        // of 12.
        view.hiScores[0] = 10;
        view.hiScores[1] = 5;
        view.openRanking(0, false, false);
        // The list is built only as frames run, so each poll steps one frame.
        waitFor(() -> {
            frames(1);
            return list() != null;
        });
        frames(4);
        ListView list = list();
        // Takes the newest ranking2.php request, since the seeding posts went to the same script
        // first.
        int sent = server.requests("ranking2.php").size();
        Map<String, String> p = server.requests("ranking2.php").get(sent - 1);
        // The board asks with the score 10, the stage-1 key, the English name column, 100 rows and
        // stat 0.
        assertEquals("10 score1 userNameEN 100 0", p.get("score") + " " + p.get("scoreNo") + " " + p.get("nameLanguage") + " "
                + p.get("rankingNum") + " " + p.get("stat"));
        // header, 12 players, the banner row at 11
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("[Stage 1]", texts(list.getAdapter().getView(0, null, list)).toString());
        assertEquals("[1,   Bob, 1100, SCORE  ]", texts(list.getAdapter().getView(1, null, list)).toString());
        assertEquals("[12,   (you), 10, SCORE  ]", texts(list.getAdapter().getView(13, null, list)).toString());
        // Row 11 is the shared banner view itself. Players 1..10 fill rows 1..10, and players 11
        // and 12 move to rows 12 and 13.
        assertSame(app.adController.getBannerLayout(100), list.getAdapter().getView(11, null, list));
        assertTrue(drawn("/12"));
        // The ad_button2 image turns to the next stage; the wait needs exactly one new request.
        find(R.drawable.ad_button2).performClick();
        waitFor(() -> {
            frames(1);
            return server.requests("ranking2.php").size() == sent + 1 && list() != null;
        });
        assertEquals("score2", server.requests("ranking2.php").get(sent).get("scoreNo"));
        assertEquals("[Stage 2]", texts(list().getAdapter().getView(0, null, list())).toString());
        // Tapping the name box at the top opens the name dialog.
        tap(160, 40); // the name box
        assertEquals("your name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        find(R.drawable.ad_backbutton).performClick();
        frames(3);
        // The back button leaves the ranking scene and removes the list.
        assertFalse(app.gameScene.rankingScene);
        assertNull(list());
        // rank 12 of 12 earns no card: the tips come up
        assertEquals("TIPS", dialog().title);
        assertEquals(1, view.alertStat);
    }

    @Test
    public void rankingBoardShowsTheNetworkErrorOfflineAndWhenTheLoadFails() throws Exception {
        start();
        RankingView view = app.rankingView;
        view.hiScores[0] = 10;
        // While offline, the board draws the error without asking the server.
        app.offline = true;
        view.openRanking(0, false, false);
        frames(5);
        assertTrue(drawn("cannot conect network"));
        assertTrue(server.requests("ranking2.php").isEmpty());
        find(R.drawable.ad_backbutton).performClick();
        frames(1);
        assertFalse(drawn("cannot conect network"));
        app.offline = false;
        AdSettings.phpUrl = "http://127.0.0.1:1/php/";
        view.openRanking(0, false, false);
        view.openRanking(0, false, true); // the page turned back to while it still loads
        // Both loads fail, the error is drawn, and no request is left pending.
        waitFor(() -> {
            frames(1);
            return drawn("cannot conect network");
        });
        assertEquals(0, app.systemHelper.pendingCount());
    }

    @Test
    public void shareToAppsPutsXFirstAndMatchesTheAppsByPackage() throws Exception {
        // Seven apps, given as package and label pairs, are all registered for text/plain sends.
        String[] apps = {"com.twitter.android", "X", "com.facebook.katana", "Facebook", "jp.naver.line.android", "LINE",
                "com.whatsapp", "WhatsApp", "com.discord", "Discord", "com.android.mms", "Messages", "org.example.notes", "Notes"};
        for (int i = 0; i < apps.length; i += 2) {
            install(apps[i], apps[i + 1]);
        }
        SystemHelper helper = app.systemHelper;
        // Returns true once a chooser has been started.
        assertTrue(helper.shareToApps("all", "Hi", "http://u", "#tag", null, 0));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // X is the chooser's main intent; its text joins the message, the tag and the URL with
        // line breaks.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", first.getComponent().getPackageName());
        assertEquals("Hi\n#tag\nhttp://u", first.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        List<String> order = new ArrayList<String>();
        for (Parcelable p : rest) {
            order.add(((Intent) p).getComponent().getPackageName());
        }
        // The other targets come in a fixed order that differs from the install order, and
        // com.android.mms is not offered.
        assertEquals(Arrays.asList("com.discord", "com.whatsapp", "com.facebook.katana", "jp.naver.line.android", "org.example.notes"), order);
        // The text differs by package: com.facebook.katana gets only the URL, and the last app
        // gets the message and URL without the tag.
        assertEquals("http://u", ((Intent) rest[2]).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hi\nhttp://u", ((Intent) rest[4]).getStringExtra(Intent.EXTRA_TEXT));

        Bitmap card = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // With a bitmap, the X target shares a PNG through the FileProvider with read permission
        // granted, and only one other target is offered.
        helper.shareToApps("twitter", "Hi", null, null, card, 1);
        chooser = shadowOf(controller.get()).getNextStartedActivity();
        first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", first.getComponent().getPackageName());
        assertEquals("image/png", first.getType());
        assertEquals("jp.obdeTia.fileprovider", ((android.net.Uri) first.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue((first.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals(3, app.shareMode);
        // The same bitmap is not passed to com.facebook.katana, which still gets plain text and no
        // stream.
        helper.shareToApps("facebook", "Hi", "http://u", null, card, 0);
        first = chosen();
        assertEquals("com.facebook.katana", first.getComponent().getPackageName());
        assertEquals("text/plain", first.getType());
        assertNull(first.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutAppsSharingOpensTheWebPages() throws Exception {
        // No share apps are installed here, so each share falls back to opening a web page.
        SystemHelper helper = app.systemHelper;
        helper.setShareText("Level 3");
        // setShareText appends a blank line, a label and the site's page address to the text.
        assertEquals("Level 3\n\nWebSite\nhttps://examplesoft.example/twitterPRe.html", app.shareText);
        helper.shareTwitter();
        // The share text is URL-encoded into the tweet page's text parameter, and the url
        // parameter is left empty.
        assertEquals("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(app.shareText, "UTF-8") + "&url=", viewed());
        helper.shareFacebook();
        assertEquals("https://www.facebook.com/", viewed());
        helper.shareToApps("line", "Hi", null, null, null, 0);
        assertEquals("https://line.me/", viewed());
        helper.shareLine("Hi%20");
        assertTrue(viewed().startsWith("line://msg/text/?Hi%20EXAMPLESOFT"));
        helper.openWebSite();
        assertEquals("https://examplesoft.example/ae.html", viewed());
        // A surface is needed for the game's dialog below.
        start();
        // Sharing an image to X without its app sets shareMode to -1 and queues a dialog whose
        // button opens the app's store page.
        helper.shareToApps("twitter", "Hi", null, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0);
        assertEquals(-1, app.shareMode);
        assertEquals("To post an image\nyou must have the official X app", answer(0).message);
        assertEquals("https://play.google.com/store/apps/details?id=com.twitter.android", viewed());
        // With no share app at all, shareToApps returns false and queues a message dialog.
        assertFalse(helper.shareToApps("all", "Hi", null, null, null, 0));
        assertTrue(dialog().message.startsWith("シェア用のアプリを見つけられませんでした"));
    }

    private void post(String path, String form) throws Exception {
        // Posts a form straight to the stub server; closing the response stream completes the
        // request before returning.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "php/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        c.getInputStream().close();
    }

    /** Another player's best score on a slot's board. */
    private void seed(String uuid, int slot, long score) throws Exception {
        // The UUID is stored as given, and scoreNo counts slots from 1.
        post("ranking2.php", "appName=Program&rankingNum=0&UUID=" + uuid + "&scoreNo=score" + (slot + 1) + "&score=" + score);
    }

    /** An app taking ACTION_SEND. */
    private void install(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Share";
        info.nonLocalizedLabel = label;
        // Only a query for a text/plain ACTION_SEND resolves to this app.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Surface, then the intro's frames. */
    private void start() {
        surface(1080, 1920);
        frames(70);
    }

    private void tap(float x, float y) {
        // Each half of the tap is followed by one frame, so the game sees the down and the up in
        // separate frames.
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(1);
    }

    private SystemHelper.MessageDialog dialog() {
        return app.systemHelper.dialogQueue.head;
    }

    /** Waits for the game's dialog and taps its button. */
    private SystemHelper.MessageDialog answer(int button) throws Exception {
        waitFor(() -> dialog() != null);
        SystemHelper.MessageDialog d = dialog();
        // After 15 frames, taps 5 units right of the button's stored slot position, then runs 8
        // more frames.
        frames(15);
        tap(d.slotX[button] + 5, d.slotY[button]);
        frames(8);
        return d;
    }

    private boolean drawn(String text) {
        // True when the renderer's keys hold the string, which is how the tests tell that text was
        // drawn.
        return Arrays.asList(app.renderer.keys).contains(text);
    }

    /** The share intent the last chooser put first. */
    private Intent chosen() {
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String viewed() {
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private int nameDialogs() {
        int count = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog subclass, so it is excluded to count only the name
            // dialogs.
            count += d instanceof AlertDialog && !(d instanceof ProgressDialog) ? 1 : 0;
        }
        return count;
    }

    private ListView list() {
        return (ListView) find(app.rootLayout, null);
    }

    /** The ListView (drawable null) or the ImageView showing the drawable, under the root view. */
    private View find(int drawable) {
        return find(app.rootLayout, drawable);
    }

    private View find(View v, Integer drawable) {
        // With a null drawable the target is the first ListView; otherwise it is an ImageView
        // whose drawable was made from that resource id.
        if (drawable == null ? v instanceof ListView
                : v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
            return v;
        }
        // The search is depth-first and does not descend into a ListView, so the list's rows are
        // never matched.
        for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), drawable);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        // Collects TextView texts depth-first in child order, so a row yields its cells as a list.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
