package jp.obdeTia;

import org.junit.Test;

/**
 * The README's run command: starts the app in Robolectric against the server stand-in, runs the frame loop
 * for a few seconds and prints what the app did. Not one of the tests (surefire runs it only when named).
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        System.out.println("=== started " + app.packageName + " on " + server.baseUrl());
        // Sets a 1080x1920 portrait surface before the first frame is drawn.
        surface(1080, 1920);
        // Runs on the wall clock, not a frame count, so the summary really is "after 15 s". The 20
        // ms sleep gives replies real time to arrive between frames.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            frames(1);
            idle();
            Thread.sleep(20);
        }
        System.out.println("=== after 15 s: intro " + (app.gameScene.introActive ? "running" : "done")
                + ", server time offset " + GameScene.timeOffsetSeconds + " s, time zone " + GameScene.timeZoneId
                + ", ads enabled " + app.adController.adsEnabled + ", title ads " + app.adEntries.size()
                + ", apps in the ad CSV " + app.assetConfigs.size() + ", banner 0 shows " + app.adController.banners.get(0).adView
                + ", server requests answered:");
        // A path the app never asked for prints x0.
        for (String path : new String[] {"getTimeFromUnixEpoch.php", "getLocation.php", "otherValueSet.php",
                "adServerDataLoad.php", "newApp/getTitleAd.php", "newApp/adData_a.csv"}) {
            System.out.println("    " + path + " x" + server.requests(path).size());
        }
    }
}
