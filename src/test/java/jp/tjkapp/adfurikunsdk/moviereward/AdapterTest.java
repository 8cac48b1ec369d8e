/*
 * Checks the adapters' observable behaviour with assertions: the banner container, the native
 * layout and its sizes, worker preload success and event counting, worker failure without a slot
 * id, and the FiveAdNative getters. Listener callbacks go through a proxy recorder into the shared
 * heard list, so tests compare callback names in call order. Each test gets a fresh instance, so
 * heard and the set-up Activity start new in every test. Main-looper tasks are run explicitly with
 * idle() wherever a load or click must complete before an assertion.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdState;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The four adapters in the Adfurikun package, driven as the Adfurikun mediator drives them, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Holds callback method names in call order; the banner test reads heard.get(2) as the third
     * callback.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * The cast holds because the proxy implements exactly the requested interface.
     */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Every invoked method is recorded by name; the boolean that add returns is discarded for
        // void callbacks.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> heard.add(m.getName()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only init runs here, so each test decides when preload starts.
     */
    private LightAdWorker_6018 worker(Bundle options) {
        LightAdWorker_6018 worker = new LightAdWorker_6018();
        worker.init(activity, options);
        return worker;
    }

    /**
     * Takes alternating key and value strings, so options("app_id", "app1") gives one entry; an
     * odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Bundle options(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        return b;
    }

    @Test
    public void bannerLoadsIntoItsWhiteContainerAndForwardsTheListener() {
        FBHighBannerAd banner = new FBHighBannerAd();
        banner.setNativeAdListener(recorder(FBHighNativeAdListener.class));
        banner.load(activity, "placement");
        RelativeLayout container = (RelativeLayout) banner.getBannerAdView();
        // Fails with ClassCastException if the container background is anything other than a
        // ColorDrawable.
        assertEquals(Color.WHITE, ((ColorDrawable) container.getBackground()).getColor());
        assertSame(banner.getBannerAd(), container.getChildAt(0));
        idle();
        banner.getBannerAd().performClick();
        // onAdLoaded arrives only after idle(), while the click callback follows synchronously.
        assertEquals(Arrays.asList("onAdLoaded", "onAdClicked"), heard);

        banner.release();
        assertNull(banner.getBannerAdView());
        // release detaches the ad view from the container, as well as clearing the view reference.
        assertEquals(0, container.getChildCount());
        banner.load(activity, "");
        idle();
        // Index 2 is the callback that follows onAdLoaded and onAdClicked.
        assertEquals("onError", heard.get(2));
    }

    @Test
    public void nativeSetupBuildsTheLayoutAndResizeSetsTheSizes() {
        FBHighNativeAd ad = new FBHighNativeAd();
        ad.setNativeAdListener(recorder(FBHighNativeAdListener.class));
        ad.load(activity, "placement");
        idle();
        assertTrue(ad.isLoaded());
        assertFalse(ad.isVideoAd());
        ad.getNativeAd().setAdContent("Advertiser", "Body", "Install");
        ad.setup(activity, 1600, 900);
        View root = ad.getNativeAdView();
        // Ids 101 to 107 are all expected somewhere in the built layout.
        for (int id = 101; id <= 107; id++) assertNotNull("view " + id, root.findViewById(id));
        assertEquals("Advertiser", ((TextView) root.findViewById(103)).getText().toString());
        assertEquals("Install", ((TextView) root.findViewById(106)).getText().toString());
        assertNotNull(((android.widget.ImageView) root.findViewById(102)).getDrawable());
        // 1600x900 is 16:9: the bottom bar is 20% of the height, icon and button 80% of the bar
        assertEquals(180, root.findViewById(107).getLayoutParams().height);
        assertEquals(144, root.findViewById(102).getLayoutParams().width);
        assertEquals(144, root.findViewById(106).getLayoutParams().height);
        assertEquals(100, root.findViewById(105).getLayoutParams().width);
        ad.changeNativeAdViewSize(800, 900);
        // Halving only the width halves the bar from 180 to 90, so here the bar is not 20% of the
        // unchanged 900 height.
        assertEquals(90, root.findViewById(107).getLayoutParams().height);
        assertEquals(800, root.getLayoutParams().width);
        idle();
        root.findViewById(106).performClick();
        // Media download and impression callbacks come after the load and before the click, in
        // this order.
        assertEquals(Arrays.asList("onAdLoaded", "onMediaDownloaded", "onLoggingImpression", "onAdClicked"), heard);
        // a second setup (re-layout) moves the same media view into the new layout
        ad.setup(activity, 800, 900);
        // Identity is checked, so the re-layout reuses the existing media view instead of creating
        // a new one.
        assertSame(ad.getMediaView(), ad.getNativeAdView().findViewById(101));

        ad.release();
        assertNull(ad.getNativeAdView());
        assertNull(ad.getNativeAd());
    }

    @Test
    public void workerPreloadsAndReportsSuccessAndTheFiveEvents() {
        // A static SDK switch, set before the worker's init.
        AdfurikunSdk.setAdNetworkTestMode(false);
        LightAdWorker_6018 worker = worker(options("app_id", "app1", "slot_id", "slot1", "package_name", "pkg"));
        // init itself initialises FiveAd with the custom-layout format enabled.
        assertTrue(FiveAd.isInitialized());
        assertTrue(FiveAd.getConfig().formats.contains(FiveAdFormat.CUSTOM_LAYOUT));
        assertEquals("pkg", worker.getPackageName());
        assertTrue(worker.isEnable());
        worker.preload();
        idle();
        assertTrue(worker.isPrepared());
        AdfurikunNativeAdInfo info = worker.getLastLoadSuccess();
        // Without setNativeAd(true), a successful load yields the rectangle info type.
        assertTrue(info instanceof AdfurikunRectangleAdInfo);
        assertEquals("6018", info.getAdNetworkKey());
        assertEquals("slot1", info.getSlotId());
        // The info's parts point back to the worker that loaded them.
        assertSame(worker, info.getParts().getWorker());

        com.five_corp.ad.FiveAdNative raw = (com.five_corp.ad.FiveAdNative) info.getParts().getNativeAd();
        // Events are fed straight into the worker's listener; the replay between the two pairs
        // marks the second pair as replay events.
        worker.getOrCreateListener().onFiveAdStart(raw);
        worker.getOrCreateListener().onFiveAdViewThrough(raw);
        new FiveAdNative(raw).replay();
        idle();
        worker.getOrCreateListener().onFiveAdStart(raw);
        worker.getOrCreateListener().onFiveAdViewThrough(raw);
        // a replay is reported, and start / view-through during a replay are not counted again
        assertEquals(1, worker.getReplayCount());
        assertEquals(1, worker.getStartCount());
        assertEquals(1, worker.getViewThroughCount());

        // Switching to native mode after a load changes the info type produced by a later
        // onFiveAdLoad.
        worker.setNativeAd(true);
        worker.getOrCreateListener().onFiveAdLoad(raw);
        assertFalse(worker.getLastLoadSuccess() instanceof AdfurikunRectangleAdInfo);
    }

    @Test
    public void workerReportsFailureWithoutSlotId() {
        // No slot_id key at all, unlike AdapterExample, which passes an empty string.
        LightAdWorker_6018 worker = worker(options("app_id", "app1"));
        worker.preload();
        idle();
        assertEquals(1, worker.getLoadFailCount());
        assertEquals(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_LOAD_FAILURE, worker.getLastLoadError().getErrorType());
        assertFalse(worker.isPrepared());
    }

    @Test
    public void wrapperReadsALoadedFiveAdAndDeliversAnImage() {
        LightAdWorker_6018 worker = worker(options("app_id", "app1", "slot_id", "slot2"));
        worker.preload();
        idle();
        com.five_corp.ad.FiveAdNative raw = (com.five_corp.ad.FiveAdNative) worker.getLastLoadSuccess().getParts().getNativeAd();
        raw.setAdContent("Title", "Advertiser", "Text", "Play", "param");
        FiveAdNative ad = new FiveAdNative(raw);
        assertEquals(FiveAdState.LOADED, ad.getState());
        // Joining with "|" checks all five texts and the slot id in a single assertion.
        assertEquals("Title|Advertiser|Text|Play|param|slot2", String.join("|", ad.getAdTitle(), ad.getAdvertiserName(),
                ad.getDescriptionText(), ad.getButtonText(), ad.getAdParameter(), ad.getSlotId()));
        assertSame(raw.getVideoView(), ad.getVideoView());
        // The wrapper reports the worker's own listener, so its events reach the worker's
        // counters.
        assertSame(worker.getOrCreateListener(), ad.getListener());
        ad.enableSound(true);
        ad.setFiveAdTag("tag");
        assertTrue(ad.isSoundEnabled());
        assertEquals("tag", ad.getFiveAdTag());

        final List<Object> images = new ArrayList<>();
        ad.loadIconImageAsync(images::add);
        ad.loadInformationIconImageAsync(images::add);
        View button = new View(activity);
        ad.registerViews(new View(activity), null, Arrays.asList(button));
        idle();
        // Both image callbacks have arrived only after idle(), one for the icon and one for the
        // information icon.
        assertEquals(2, images.size());
        assertNotNull(images.get(0));
        button.performClick();
        assertEquals(1, worker.getClickCount());

        // Null and a non-ad object are both accepted by the wrapper, giving an empty title and
        // NOT_LOADED instead of throwing.
        assertEquals("", new FiveAdNative(null).getAdTitle());
        assertEquals(FiveAdState.NOT_LOADED, new FiveAdNative(new Object()).getState());
    }
}
