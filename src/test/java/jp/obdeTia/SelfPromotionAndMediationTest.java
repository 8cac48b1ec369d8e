/*
 * Runs the app's own promotion and ad mediation code against a local request-logging server and
 * the ad SDK classes. Tests reach the code through the app object. startAds sizes the surface,
 * plays the intro and waits for the server's app list and ad weights, because banners and title
 * ads depend on both. Progress is polled through until(), which also runs frames that tick the
 * banners, or through waitFor() when frames must not run. Logged adTrace lines and the server's
 * request log serve as counters for shows, loads and downloads. AdSettings' static short-duration
 * flag is set before start and reset after each test.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.tapjoy.Tapjoy;

import common.AdSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Self-promotion and ad mediation, reached through the hub, against the server and ad SDK stand-ins. */
public class SelfPromotionAndMediationTest extends AppTestBase {
    /**
     * The field is set by startAds() and read by the tests and lambdas that follow it.
     */
    private AdController ads;

    /** com.example.appa is installed. */
    @Override
    protected void beforeStart() throws Exception {
        // The package is registered with the shadow package manager before the app starts, so
        // appA's config is later marked as installed.
        super.beforeStart();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.appa";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(pm).installPackage(other);
        // The static flag outlives a test, so resetSettings turns it off after each one.
        AdSettings.shortAdDuration = true;
    }

    @After
    public void resetSettings() {
        AdSettings.shortAdDuration = false;
    }

    /** Runs frames (each one ticks the banners) and the main looper until the condition holds. */
    private void until(Callable<Boolean> condition) throws Exception {
        // Each poll runs one frame before checking the condition, so banner ticks move forward
        // while waiting.
        waitFor(() -> {
            frames(1);
            return condition.call();
        });
    }

    /** Sizes the surface (banner 0 is added), runs the intro to its end (the ad manager starts) and waits for the ad weights. */
    private BannerAd startAds() throws Exception {
        ads = app.adController;
        // A 320x480 surface keeps the renderer scale at 1. The 70 frames go past the 60-frame
        // intro.
        surface(320, 480);
        frames(70);
        assertFalse(app.gameScene.introActive);
        // no frames meanwhile: AdLoadSuccess starts the banners from its own thread
        waitFor(() -> !server.requests("adServerDataLoad.php").isEmpty() && !ads.fetchingServerData && app.assetConfigs.size() == 2);
        return ads.banners.get(0);
    }

    private static int logged(String message) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("adTrace")) {
            // Lines are matched exactly against the message with a trailing comma, so similar
            // messages are not counted.
            if (item.msg.equals(message + ",")) n++;
        }
        return n;
    }

    private AdImageView titleIcon(String title) {
        // This returns null until the entry exists and its view has been set.
        AdEntry entry = AdEntry.findByTitle(app.adEntries, title);
        return entry == null ? null : entry.view;
    }

    private int downloads(String image) {
        // This counts requests for one self-banner image, to show whether it was downloaded again
        // or served from a cache.
        return server.requests("newApp/adBannerImage/" + image + "_e.png").size();
    }

    @Test
    public void appListAndTitleAdsComeFromTheServer() throws Exception {
        startAds();
        AssetConfig a = app.assetConfigs.get(0), b = app.assetConfigs.get(1);
        // The joined string checks the first app's name and store path, along with a table cell of
        // the second app.
        assertEquals("appA|com.example.appa|App B|easy", a.name + "|" + a.path + "|" + b.table[1][0] + "|" + b.table[1][1]);
        assertTrue(a.isInstalled);
        assertFalse(b.isInstalled);
        until(() -> titleIcon("appA") != null);
        AdImageView icon = titleIcon("appA");
        assertEquals("market://details?id=com.example.appa|appA|icon", icon.url + "|" + icon.adId + "|" + icon.slotType);
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void titleIconsAreSetOnTheMainThreadAndDialogsShowAdIcons() throws Exception {
        app.hasAd = true;
        startAds();
        // the app's own title-ad load, made at the intro's end, lands first: its icon would fill the new entries
        waitFor(() -> titleIcon("appA") != null && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        app.adEntries.clear();
        int served = server.requests("newApp/icon/appA.jpg").size();
        new ServerDataLoader(app).loadTitleAd();
        waitFor(() -> !app.adEntries.isEmpty());
        // the main looper is left alone while the icon downloads
        for (int i = 0; i < 500 && server.requests("newApp/icon/appA.jpg").size() == served; i++) Thread.sleep(10);
        Thread.sleep(1000);
        // the icon's view is built when the main thread takes the download, not on the loading thread
        assertNull(titleIcon("appA"));
        waitFor(() -> titleIcon("appA") != null);

        int views = app.rootLayout.getChildCount();
        // The error dialog adds two children to the root layout, and the first of them wraps an ad
        // layout.
        app.systemHelper.showError("t", "m");
        frames(1);
        assertEquals(views + 2, app.rootLayout.getChildCount());
        assertTrue(((ViewGroup) app.rootLayout.getChildAt(views)).getChildAt(0) instanceof AdfurikunLayout);
    }

    @Test
    public void titleUpperViewShowsTheUpperPromotionClosesAndCachesItsIcon() throws Exception {
        startAds();
        // the app loads the promotion itself once the title-ad data has arrived
        until(() -> app.titleView.upperImage != null);
        String[] shown = {app.titleView.upperImage.adId, null, null};
        ViewGroup lin = (ViewGroup) app.titleView.upperImage.getParent();
        View frame = (View) lin.getParent();
        assertSame(app.rootLayout, frame.getParent());
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(View.VISIBLE, app.titleView.upperImage.getVisibility());
        // The second child of the row shows the promoted app's table cell in brackets.
        assertEquals("[" + AssetConfig.findByName(app.assetConfigs, shown[0]).table[1][0] + "]", ((TextView) lin.getChildAt(1)).getText().toString());
        // Touching the fourth child of the row closes the promotion, which leaves its frame
        // INVISIBLE.
        lin.getChildAt(3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.INVISIBLE, frame.getVisibility());
        // Two more loads show the promotions alternating, so the third shows the same app as the
        // first.
        for (int i = 1; i < 3; i++) {
            AdImageView before = app.titleView.upperImage;
            app.titleView.load();
            until(() -> app.titleView.upperImage != before);
            shown[i] = app.titleView.upperImage.adId;
        }
        AdImageView upper = app.titleView.upperImage;
        assertEquals("upper", upper.slotType);
        assertEquals(app.storeUrlPrefix + AssetConfig.findByName(app.assetConfigs, shown[2]).path, upper.url);
        assertNotEquals(shown[0], shown[1]);
        assertEquals(shown[0], shown[2]);
        assertEquals(shown[2], titleIcon("SELVEVIK").adId);
        // the third load took the first app's icon from the image cache
        assertEquals(1, server.requests("newApp/icon/" + shown[1] + ".jpg").size());
        assertTrue(app.imageCache.drawables.containsKey(shown[0] + "Icon"));
    }

    @Test
    public void pickAdTakesTurnsBySlotAndSkipsInstalledAppsStartedThisMonth() throws Exception {
        waitFor(() -> app.assetConfigs.size() == 2);
        ArrayList<AssetConfig> apps = app.assetConfigs;
        // For each slot type, the second and third arguments choose between null, appA and appB.
        assertNull(ServerDataLoader.pickAd(app, apps, 0, 0, "banner50", null));
        assertNull(ServerDataLoader.pickAd(app, apps, 1, 2, "banner50", null));
        assertEquals("appA", ServerDataLoader.pickAd(app, apps, 0, 2, "banner50", null).name);
        assertEquals("appB", ServerDataLoader.pickAd(app, apps, 2, 2, "banner50", null).name);
        assertNull(ServerDataLoader.pickAd(app, apps, 0, 1, "banner250", null));
        assertEquals("appB", ServerDataLoader.pickAd(app, apps, 0, 1, "icon", "appA").name);
        // A BootM pref for the current month, under appA's package name, marks appA as installed
        // and started this month. Both later icon picks then fall to appB.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.example.appa", 0).edit().putInt("BootM", GameScene.getMonth()).commit();
        assertEquals("appB", ServerDataLoader.pickAd(app, apps, 0, 1, "icon", null).name);
        assertEquals("appB", ServerDataLoader.pickAd(app, apps, 1, 1, "icon", null).name);
    }

    @Test
    public void adImageViewTapOpensItsUrlOnceAndRecordsTheMonth() throws Exception {
        startAds();
        until(() -> titleIcon("appA") != null);
        AdImageView icon = titleIcon("appA");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(icon.url));
        // A resolve info for the store URL lets the view intent start.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        // Of the two taps only the first opens the URL: a second started activity would fail the
        // null check.
        for (int i = 0; i < 2; i++) icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(icon.url, shadowOf(app.activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(GameScene.getMonth(), prefs("AppData_Month_Tap").getInt(icon.url, -1));
    }

    @Test
    public void bannerZeroShowsASelfBannerThenTheWeightedNetwork() throws Exception {
        app.config.adfuriKeys = new String[] {""};
        BannerAd banner = startAds();
        assertSame(app.rootLayout, banner.root.getParent());
        until(() -> banner.adView instanceof AdImageView);
        // At scale 1 the banner sits 50 units above the 480-unit bottom.
        assertEquals((480 - 50) * app.renderer.scale, banner.container2.getY(), 0.01);
        assertEquals("market://details?id=com.example.appa", ((AdImageView) banner.adView).url);
        until(() -> banner.adView instanceof AdView);
        assertTrue(ads.isBannerRunning());
        // self banners take turns with the network: appB is downloaded into a record file, appA comes from memory,
        // then (memory cleared as on a new start) appB from its file
        ArrayList<String> selfAds = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // On the sixth round the drawable cache is cleared before the banners restart, so appB
            // must come from its record file.
            if (i == 5) ads.drawableCache.clear();
            View before = banner.adView;
            ads.startAllBanners();
            until(() -> {
                if (banner.adView instanceof AdImageView && !((AdImageView) banner.adView).adId.equals(selfAds.isEmpty() ? "" : selfAds.get(selfAds.size() - 1))) {
                    selfAds.add(((AdImageView) banner.adView).adId);
                }
                return banner.adView instanceof AdView && banner.adView != before;
            });
        }
        assertEquals(Arrays.asList("appB", "appA", "appB"), selfAds);
        // Each banner image was downloaded exactly once across all rounds.
        assertEquals(1, downloads("appA50_1"));
        assertEquals(1, downloads("appB50_1"));
    }

    @Test
    public void weightsRuleTheNetworksAndAFailedFetchIsRetried() throws Exception {
        app.config.adfuriKeys = new String[] {""};
        startAds();
        // the server's adfuri weight is dropped: the app has no Adfurikun banner key
        assertEquals("50|0|3", ads.getAdWeight("adMob") + "|" + ads.getAdWeight("adfuri") + "|" + ads.getAdWeight("CUTinGAME"));
        app.config.adfuriKeys = new String[] {"key"};
        // Weights are parsed as name~value pairs. With adMob at 0 and adfuri at 5, twenty draws
        // must all pick adfuri.
        ads.parseAdWeights("adMob~0~adfuri~5");
        for (int i = 0; i < 20; i++) assertEquals("adfuri", ads.pickWeightedAd(AdController.BASE_NETWORKS, new ArrayList<String>()));
        // "used" 0 disables ads and "review" -1 disables reviews. "used" 3 with "review" 1 enables
        // both, and "used" 4 disables ads again.
        ads.parseAdWeights("used~0~review~-1");
        assertFalse(ads.adsEnabled || ads.isReviewEnabled() || ads.canShowAds() || ads.canShowBanners());
        ads.parseAdWeights("used~3~review~1");
        assertTrue(ads.adsEnabled && ads.isReviewEnabled() && ads.canShowBanners());
        ads.parseAdWeights("used~4");
        assertFalse(ads.adsEnabled);

        int fetched = server.requests("adServerDataLoad.php").size();
        // The failing URL makes the fetch end with nothing loaded. Restoring the URL and advancing
        // the looper 100 s lets the retry fetch once more and re-enable ads.
        AdSettings.phpUrl = server.baseUrl() + "missing/";
        ads.requestServerAdData();
        waitFor(() -> !ads.fetchingServerData);
        AdSettings.phpUrl = server.baseUrl() + "php/";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        waitFor(() -> server.requests("adServerDataLoad.php").size() == fetched + 1 && ads.adsEnabled);
    }

    @Test
    public void ageLevelZeroForcesAdMobAndFailuresSwitchTheNetwork() throws Exception {
        BannerAd banner = startAds();
        // With adMob at 0 and adfuri at 5, banner 3 must end up on the Adfurikun layout.
        ads.parseAdWeights("adMob~0~adfuri~5~jishaAd~0");
        ads.addBanner(3, 1, 0, 50, false);
        BannerAd second = ads.banners.get(3);
        until(() -> second.adView instanceof AdfurikunLayout);
        // Age 0, applied at the opening's end, forces AdMob on banner 0 while banner 3 goes to
        // AppLovin.
        app.systemHelper.putPrefInt("checkAGE", "age", 0);
        app.adController.onOpeningEnd();
        assertEquals(0, ads.ageLevel);
        ads.startAllBanners();
        until(() -> banner.adView instanceof AdView && second.adView instanceof com.applovin.adview.AppLovinAdView);

        idle();
        // Starting with two AdMob failures moves the banner to AppLovin, and the count drops to 1.
        banner.adMobFailCount = 2;
        banner.startAds();
        until(() -> banner.adView instanceof com.applovin.adview.AppLovinAdView);
        assertEquals(1, banner.adMobFailCount);
        ads.parseAdWeights("adMob~0~adfuri~0");
        // With every weight at 0 and age 2, no network is left, so the banner is marked for
        // removal and its fail count resets.
        app.systemHelper.putPrefInt("checkAGE", "age", 2);
        app.adController.onOpeningEnd();
        banner.startAds();
        // no network left: after more than 10 failures the banner is dropped and restarted later
        assertTrue(banner.removeAd);
        assertEquals(0, banner.failCount);
    }

    @Test
    public void cutInsWallAndEndAdsFollowTheirCounters() throws Exception {
        app.config.adfuriWallKey = "";
        startAds();
        waitFor(() -> logged("admob インステ load OK") == 1);
        assertTrue(ads.consentInfo.canRequestAds());
        // CUTinGAME 3 makes every third countCutinGame call return true. CUTinRANK 2 lets only the
        // second rank call show an interstitial.
        ads.parseAdWeights("cutADFURI~0~CUTinGAME~3~CUTinRANK~2~CUTinBACK~1");
        assertFalse(ads.countCutinGame());
        assertFalse(ads.countCutinGame());
        assertTrue(ads.countCutinGame());
        // Each show is followed by a new load, so the load count stays one ahead of the shows.
        waitFor(() -> logged("admob インステ 表示") == 1 && logged("admob インステ load OK") == 2);
        ads.showCutinAdInRank();
        idle();
        assertEquals(1, logged("admob インステ 表示"));
        ads.showCutinAdInRank();
        waitFor(() -> logged("admob インステ 表示") == 2 && logged("admob インステ load OK") == 3);
        assertTrue(ads.hasWallAd());
        ads.showWallAd();
        waitFor(() -> logged("admob インステ 表示") == 3 && logged("admob インステ load OK") == 4);
        // back in the app after a few seconds (well within the hour): no cut-in
        Thread.sleep(4000);
        // Pausing and stopping after 4 s, then resuming, must not add a show.
        controller.pause().stop();
        controller.start().resume();
        idle();
        assertEquals(3, logged("admob インステ 表示"));

        // A back press does not finish the activity while age is unset. Once age 0 is applied, it
        // does finish.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        app.systemHelper.putPrefInt("checkAGE", "age", 0);
        app.adController.onOpeningEnd();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rewardedVideoAndTapjoyBalanceReachThePlayer() throws Exception {
        // The private movieReward field and its listener are read through reflection so that the
        // SDK callbacks can be fired directly.
        Field field = AdController.class.getDeclaredField("movieReward");
        field.setAccessible(true);
        Object movie = field.get(app.adController);
        field = movie.getClass().getDeclaredField("listener");
        field.setAccessible(true);
        AdfurikunMovieRewardListener sdk = (AdfurikunMovieRewardListener) field.get(movie);
        sdk.onStartPlaying(null);
        assertTrue(app.player.adPlaying);
        // A reward is counted only after both finish and close have been called, and adPlaying
        // clears then.
        sdk.onFinishedPlaying(null);
        sdk.onAdClose(null);
        assertFalse(app.player.adPlaying);
        assertEquals(1, app.player.rewardCount);
        Tapjoy.setCurrencyBalance(30);
        app.adController.fetchTapjoyBalance();
        // The balance arrives asynchronously, so the test polls for it.
        waitFor(() -> app.player.tapjoyBalance == 30);
    }

    @Test
    public void bannersFollowTheLifecycleAndStopWhenAdRemovalIsBought() throws Exception {
        app.config.adfuriKeys = new String[] {""};
        BannerAd banner = startAds();
        until(() -> banner.adView != null);
        // Stopping the activity drops the banner's view. After resume, the server data is fetched
        // again before an AdView returns.
        controller.pause().stop();
        assertNull(banner.adView);
        controller.start().resume();
        waitFor(() -> !ads.fetchingServerData);
        until(() -> banner.adView instanceof AdView);
        ads.hideAllBanners();
        assertEquals(View.INVISIBLE, banner.container2.getVisibility());
        ads.showAllBanners();
        assertEquals(View.VISIBLE, banner.container2.getVisibility());
        ads.setBannerPosition(0, 10, 20);
        // At scale 1 the banner's y is 20 units.
        assertEquals(20 * app.renderer.scale, banner.container2.getY(), 0.01);
        ads.setBannerStopped(0, true);
        until(() -> banner.adView == null);
        ads.setBannerStopped(0, false);
        until(() -> banner.adView instanceof AdView);

        // An Ads record of 1, picked up on re-attach, stops the banners. They stay off after a
        // restart, cut-ins and server fetches are refused, and deleteBanner removes the last
        // banner.
        app.systemHelper.writeIntFile("Ads", 1);
        ads.attach(app);
        until(() -> banner.adView == null);
        ads.startAllBanners();
        frames(5);
        assertNull(banner.adView);
        assertFalse(ads.canShowBanners() || ads.showCutinAd());
        ads.requestServerAdData();
        assertFalse(ads.fetchingServerData);
        ads.deleteBanner(0);
        assertTrue(ads.banners.isEmpty());
    }

    @Test
    public void aBannerThatFailsToLoadCountsTheFailureAndFallsBack() throws Exception {
        app.config.adfuriKeys = new String[] {""};
        // Empty Adfurikun and AdMob unit keys leave AdMob as the only network, and it fails.
        app.config.adMobUnitId = "";
        BannerAd banner = startAds();
        // AdMob is the only network: two failures hand the banner to AppLovin
        until(() -> banner.adView instanceof com.applovin.adview.AppLovinAdView);
        assertEquals(1, banner.adMobFailCount);
    }
}
