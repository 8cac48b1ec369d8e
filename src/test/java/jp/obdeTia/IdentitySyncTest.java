/*
 * Runs the app through its first and later starts against the stub game server and checks the
 * player identity and what is synced at start. beforeStart picks its setup from the running test's
 * method name. Depending on the name it installs sibling packages, seeds a stored id, skews the
 * clock, sets the server's time zone or replaces the otherValueSet.php reply. Each test then reads
 * prefs, GameScene statics, the dialog queue and the requests the server recorded. restart()
 * rebuilds the activity so a test can check what survives a second start.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import common.AdSettings;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.GameServer;

/** The player's id, name and boot dates, and what the app takes from and sends to the server at the start. */
public class IdentitySyncTest extends AppTestBase {
    /**
     * Gives beforeStart the running test's method name, and each name prefix below selects one
     * setup.
     */
    @Rule
    public TestName test = new TestName();

    @Override
    protected void beforeStart() throws Exception {
        super.beforeStart();
        // Unless a later branch overrides it, the server reports the device's own zone.
        server.setTimeZone(TimeZone.getDefault().getID());
        String name = test.getMethodName();
        if (name.startsWith("sibling")) {
            // Registers two sibling packages in the shadow package manager; the sibling tests
            // expect one broadcast to each, in this order.
            for (String pkg : new String[]{"selvevik.app.one", "selvevik.app.two"}) {
                PackageInfo info = new PackageInfo();
                info.packageName = pkg;
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = pkg;
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }
        if (name.equals("siblingWithAnIdLendsItToTheFirstBoot")) {
            // Robolectric hands the request to this app's own receiver, which answers from this app's id prefs
            idPrefs().edit().putString("id", "9f0e-12").commit();
        }
        if (name.startsWith("serverTime")) {
            // 400 days is 34,560,000 seconds of skew; the serverTime test expects the server's
            // time to bring it back under 60 seconds.
            GameScene.timeOffsetSeconds = 400L * 86400; // a clock that the server's time corrects
            server.setTimeZone("Pacific/Kiritimati");
        }
        if (name.startsWith("serverZone")) {
            // This id is not a zone TimeZone knows, so the app has to fall back to the device's
            // zone.
            server.setTimeZone("Mars/Olympus");
        }
        if (name.startsWith("newer")) {
            // The reply is a '~'-separated key/value list. An '@n' in a value shows as a line
            // break in the dialog, as the newer test asserts.
            serveOtherValues("versionNumber~11~versionDisc~Fixes@nand more~serverInformation~Down@nat 3");
        }
        if (name.startsWith("older")) {
            serveOtherValues("versionNumber~0~versionDisc~Old~serverInformation~Hi");
        }
    }

    @Test
    public void firstBootMakesAnIdThatARestartKeeps() throws Exception {
        String id = idPrefs().getString("id", null);
        // Round-tripping through UUID.fromString shows the stored id is a canonical lower-case
        // UUID string.
        assertEquals(UUID.fromString(id).toString(), id);
        // The numeric uuid is the stored id passed through digits(), and userId is set to the same
        // value.
        assertEquals(digits(id), app.uuid);
        assertEquals(app.uuid, app.userId);
        assertEquals(GameScene.getMonth(), idPrefs().getInt("BootM", -1));
        SharedPreferences alarm = app.context.getSharedPreferences("BaseAlarmUtility", Context.MODE_PRIVATE);
        assertEquals(app.appInfo.tid, alarm.getString("TID", null));
        // Year, month and day are folded into one yyyymmdd integer, so a single assert covers all
        // three stored fields.
        assertEquals(GameScene.getYear() * 10000 + GameScene.getMonth() * 100 + GameScene.getDayOfMonth(),
                alarm.getInt("BOOT_Y", 0) * 10000 + alarm.getInt("BOOT_M", 0) * 100 + alarm.getInt("BOOT_D", 0));
        // the new player is made on the server, and its answer 1 recorded
        waitFor(() -> app.systemHelper.readNumberRecord("testdaze") != null);
        assertEquals(1, app.systemHelper.readNumberRecord("testdaze").intValue());
        // playerDataMake.php receives the numeric uuid, not the dashed id.
        assertEquals(app.uuid, server.requests("playerDataMake.php").get(0).get("UUID"));

        String uuid = app.uuid;
        restart();
        assertEquals(uuid, app.uuid);
        assertEquals(id, idPrefs().getString("id", null));
        // otherValueSet.php is requested once per start, so two requests mark that the second
        // start has synced. playerDataMake.php stays at one, because a known id is not made again.
        waitFor(() -> server.requests("otherValueSet.php").size() == 2);
        assertEquals(1, server.requests("playerDataMake.php").size());
    }

    @Test
    public void siblingWithAnIdLendsItToTheFirstBoot() throws Exception {
        // lower-case a-f count from 'A': f=47, e=46
        assertEquals("94704612", app.uuid);
        // The seeded id is still the stored id, unchanged by the boot that borrowed it.
        assertEquals("9f0e-12", idPrefs().getString("id", null));
        // both siblings are asked, one after the other, and the answering package's boot month is kept
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("selvevik.app.one", sent.get(0).getComponent().getPackageName());
        assertEquals("selvevik.app.two", sent.get(1).getComponent().getPackageName());
        assertEquals(GameScene.getMonth(), app.context.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).getInt("BootM", -1));
        restart();
        // The restart derives the same numeric id again from what was stored.
        assertEquals("94704612", app.uuid);
    }

    @Test
    public void siblingsWithoutAnIdLeaveTheFirstBootToMakeOne() throws Exception {
        // Neither sibling holds an id, so the id is a fresh UUID and the player is made on the
        // server exactly once.
        assertEquals(digits(idPrefs().getString("id", null)), app.uuid);
        waitFor(() -> server.requests("playerDataMake.php").size() == 1);
        // a sibling counts as booted this month when its stored month is this one
        Context ctx = app.context;
        assertTrue(DataBroadcastReceiver.isBootCurrent(ctx, app.packageName));
        assertFalse(DataBroadcastReceiver.isBootCurrent(ctx, "selvevik.app.one"));
        ctx.getSharedPreferences("selvevik.app.one", Context.MODE_PRIVATE).edit().putInt("BootM", GameScene.getMonth()).commit();
        assertTrue(DataBroadcastReceiver.isBootCurrent(ctx, "selvevik.app.one"));
        // GameScene.getMonth() % 12 + 1 is the next month, with 12 wrapping to 1, so the stored
        // month can never equal the current one.
        ctx.getSharedPreferences("selvevik.app.one", Context.MODE_PRIVATE).edit().putInt("BootM", GameScene.getMonth() % 12 + 1).commit();
        assertFalse(DataBroadcastReceiver.isBootCurrent(ctx, "selvevik.app.one"));
    }

    @Test
    public void theNameEnteredIsStoredAndSent() throws Exception {
        app.rankingView.showNameDialog();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Bob\tO'Neil");
        // The typed name contains a tab; it is stored, and sent in both name fields, with the tab
        // turned into a space.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bob O'Neil", app.userName);
        waitFor(() -> !server.requests("playerDataUPDATE.php").isEmpty());
        Map<String, String> sent = server.requests("playerDataUPDATE.php").get(0);
        assertEquals(app.uuid, sent.get("UUID"));
        assertEquals("Bob O'Neil", sent.get("userNameJP"));
        assertEquals("Bob O'Neil", sent.get("userNameEN"));
        // The name is read back after a restart, so it is persisted and not just held in memory.
        restart();
        assertEquals("Bob O'Neil", app.userName);
    }

    @Test
    public void serverTimeAndZoneSetTheDatesAndTheZoneIsKept() throws Exception {
        // epochStatus 1 marks the time check as done, and a stored checkLocationTimezone record
        // marks the zone lookup as done.
        waitFor(() -> app.gameScene.epochStatus == 1 && app.systemHelper.readStringRecord("checkLocationTimezone") != null);
        // The 400-day skew set in beforeStart is corrected to within a minute.
        assertTrue(Math.abs(GameScene.timeOffsetSeconds) < 60);
        assertEquals("Pacific/Kiritimati", GameScene.timeZoneId);
        // Kiritimati is UTC+14, so its date can differ from the device's; matching it shows the
        // dates follow the server's zone.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Pacific/Kiritimati"));
        assertEquals(now.get(Calendar.DAY_OF_MONTH), GameScene.getDayOfMonth());
        assertEquals(now.get(Calendar.MONTH) + 1, GameScene.getMonth());
        assertEquals(now.get(Calendar.YEAR), GameScene.getYear());
        // the stored zone is kept on the next start, which does not ask again
        server.setTimeZone("Europe/Paris");
        // Clears the static flag so the next start could ask again; the single getLocation.php
        // request below shows the stored zone is used instead.
        GameScene.locationRequested = false;
        restart();
        waitFor(() -> app.gameScene.epochStatus == 1);
        assertEquals("Pacific/Kiritimati", GameScene.timeZoneId);
        assertEquals(1, server.requests("getLocation.php").size());
    }

    @Test
    public void timeReplyCutShortFailsTheTimeCheck() throws Exception {
        // Lets the start-up check finish first, so the rerun below starts from status 1.
        waitFor(() -> app.gameScene.epochStatus == 1);
        // status 200, but the connection closes after 2 of the 10 bytes announced
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole request before answering. The declared length of 10 with only 2 bytes
        // written makes the body end early when the exchange closes.
        cut.createContext("/", ex -> {
            while (ex.getRequestBody().read() != -1) {}
            ex.sendResponseHeaders(200, 10);
            ex.getResponseBody().write("17".getBytes());
            ex.close();
        });
        cut.start();
        // Only the php base is pointed at this server; checkUnixEpoch then reports -1 for the
        // truncated body.
        AdSettings.phpUrl = "http://127.0.0.1:" + cut.getAddress().getPort() + "/";
        app.gameScene.checkUnixEpoch();
        waitFor(() -> app.gameScene.epochStatus == -1);
        // stop(0) closes the server at once, without waiting for exchanges to finish.
        cut.stop(0);
    }

    @Test
    public void serverZoneUnknownHereFallsBackToTheDevicesZone() throws Exception {
        // The zone set in beforeStart is unknown here, so both the stored record and GameScene
        // fall back to the device default.
        waitFor(() -> app.systemHelper.readStringRecord("checkLocationTimezone") != null);
        assertEquals(TimeZone.getDefault().getID(), app.systemHelper.readStringRecord("checkLocationTimezone"));
        assertEquals(TimeZone.getDefault().getID(), GameScene.timeZoneId);
    }

    @Test
    public void newerVersionShowsTheUpdateNoticeWhoseUpdateButtonOpensTheStore() throws Exception {
        // Two dialogs are queued: the update notice first, then the server information.
        waitFor(() -> AppContext.countItems(app.systemHelper.dialogQueue) == 2);
        SystemHelper.MessageDialog notice = app.systemHelper.dialogQueue.head;
        assertEquals("Updata version available", notice.title);
        assertEquals("Fixes\nand more", notice.message);
        assertEquals("Updata new version", notice.choices[1]);
        // A surface is set before frames run the dialog; choosing button 1 then starts the store
        // page for this package.
        surface(480, 800);
        app.systemHelper.setDialogResult(1);
        frames(20);
        idle();
        assertEquals("market://details?id=" + app.packageName, shadowOf(app.activity).getNextStartedActivity().getDataString());
        // then the server's information, closed by its one button
        assertEquals("Down\nat 3", app.systemHelper.dialogQueue.head.message);
        // The information dialog's single button is 0; closing it empties the queue and starts no
        // activity.
        app.systemHelper.setDialogResult(0);
        frames(20);
        idle();
        assertFalse(app.systemHelper.hasDialog());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void olderVersionShowsOnlyTheInformation() throws Exception {
        // With the served version number 0, only the information dialog is queued.
        waitFor(() -> app.systemHelper.hasDialog());
        assertEquals(1, AppContext.countItems(app.systemHelper.dialogQueue));
        assertEquals("Hi", app.systemHelper.dialogQueue.head.message);
    }

    private SharedPreferences idPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jp.obdeTia.id", Context.MODE_PRIVATE);
    }

    // the user id made from a UUID: each character but '-' as a number counted from 'A'
    private static String digits(String id) {
        // Lower-case hex letters sort after 'A', so 'a' maps to 42 and 'f' to 47; digits map to
        // themselves.
        StringBuilder sb = new StringBuilder();
        for (char c : id.replace("-", "").toCharArray()) {
            sb.append(c >= 'A' ? c - 'A' + 10 : c - '0');
        }
        return sb.toString();
    }

    private void restart() {
        // Tears down the running activity before building a new one, so the second start sees only
        // what was stored; app is re-pointed at the new session.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        app = controller.get().session;
    }

    // the server answers otherValueSet.php with the given reply
    private void serveOtherValues(String reply) throws Exception {
        // Copies the stub server tree into a temp dir. Files.walk yields each directory before its
        // contents, starting with the root itself, which resolves to dir, so target folders exist
        // before their files are copied.
        Path dir = Files.createTempDirectory("server");
        Path from = Paths.get("stubs/server");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Only otherValueSet.php is overwritten with the reply; every other stub stays as copied.
        Files.write(dir.resolve("php/otherValueSet.php"), reply.getBytes("UTF-8"));
        // Replaces the running server, then points all three base URLs at the new server's php
        // folder.
        server.stop();
        server = GameServer.start(dir.toFile());
        AdSettings.phpUrl = AdSettings.apiUrl = AdSettings.bannerUrl = server.baseUrl() + "php/";
    }
}
