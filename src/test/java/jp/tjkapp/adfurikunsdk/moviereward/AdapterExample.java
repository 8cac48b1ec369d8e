/*
 * Drives the four ad adapters in turn the way the SDK does, printing each callback and read-back
 * value instead of asserting them. A single run() loads, clicks and releases a banner, then lays
 * out a native ad at 1600x900 and clicks its button, then preloads a worker for "slot1", wraps its
 * loaded ad in FiveAdNative and clicks a registered view, and ends with a worker given an empty
 * slot id. Every load is followed by idle(), because load results arrive as tasks posted to the
 * main looper and are only printed once those tasks run. One set-up Activity per test instance
 * serves as the context for all adapters.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.AdError;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's adapter example: does the Adfurikun SDK's part for the four adapters against the stand-ins and prints
 * what each reported. Not one of the tests (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterExample {
    /**
     * setup() takes the Activity through create, start and resume, so the adapters get a live
     * context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The listener the SDK hands an Audience Network adapter: prints each callback, with the error if any. */
    private static FBHighNativeAdListener printer(String adapter) {
        // One dynamic proxy handler serves every method of the listener interface, so each
        // callback prints by its own method name.
        return (FBHighNativeAdListener) Proxy.newProxyInstance(FBHighNativeAdListener.class.getClassLoader(),
                new Class<?>[] {FBHighNativeAdListener.class}, (p, m, a) -> {
                    // The error suffix is added only when a second argument exists and is an
                    // AdError; a is null for callbacks without arguments.
                    String error = a != null && a.length > 1 && a[1] instanceof AdError ? " (" + a[1] + ")" : "";
                    System.out.println(adapter + ": " + m.getName() + error);
                    return null;
                });
    }

    /**
     * Runs every task now queued on the main looper, which is where load callbacks are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void run() {
        FBHighBannerAd banner = new FBHighBannerAd();
        banner.setNativeAdListener(printer("FBHighBannerAd"));
        banner.load(activity, "banner-placement");
        idle();
        banner.getBannerAd().performClick();
        // AdapterTest shows that an empty placement id makes the banner report onError, so this
        // load prints an error line.
        banner.load(activity, "");
        idle();
        banner.release();

        FBHighNativeAd ad = new FBHighNativeAd();
        ad.setNativeAdListener(printer("FBHighNativeAd"));
        ad.load(activity, "native-placement");
        idle();
        ad.getNativeAd().setAdContent("Advertiser", "Body text", "Install"); // what the stand-in network serves
        // setup runs after the content is set, as in AdapterTest, where the advertiser and button
        // views then show that content.
        ad.setup(activity, 1600, 900);
        View root = ad.getNativeAdView();
        System.out.println("FBHighNativeAd: texts advertiser \"" + text(root, 103) + "\", body \"" + text(root, 104)
                + "\", button \"" + text(root, 106) + "\"");
        idle();
        root.findViewById(106).performClick();
        ad.release();
        // The released ad is reused: the listener is given again before the reload with an empty
        // placement id.
        ad.setNativeAdListener(printer("FBHighNativeAd"));
        ad.load(activity, "");
        idle();

        // the SDK's listener for a worker is LightAdWorker's notify* methods, which the stand-in records
        LightAdWorker_6018 worker = new LightAdWorker_6018();
        // With setNativeAd(true) the loaded info is not an AdfurikunRectangleAdInfo, as
        // AdapterTest checks, so the printed class name reflects that.
        worker.setNativeAd(true);
        worker.init(activity, options("slot1"));
        worker.preload();
        idle();
        AdfurikunNativeAdInfo info = worker.getLastLoadSuccess();
        System.out.println("LightAdWorker_6018: loaded " + worker.getLoadSuccessCount() + ", "
                + info.getClass().getSimpleName() + " network " + info.getAdNetworkKey() + ", slot " + info.getSlotId());

        // The fully qualified name separates the network's own ad object from the moviereward
        // FiveAdNative wrapper built below.
        com.five_corp.ad.FiveAdNative raw = (com.five_corp.ad.FiveAdNative) info.getParts().getNativeAd();
        raw.setAdContent("Title", "Advertiser", "Description", "Play", "param"); // what the stand-in network serves
        FiveAdNative five = new FiveAdNative(raw);
        System.out.println("FiveAdNative: state " + five.getState() + ", slot " + five.getSlotId() + ", texts title \""
                + five.getAdTitle() + "\", advertiser \"" + five.getAdvertiserName() + "\", description \""
                + five.getDescriptionText() + "\", button \"" + five.getButtonText() + "\", parameter \""
                + five.getAdParameter() + "\"");
        // The icon arrives asynchronously and is printed only once idle() runs.
        five.loadIconImageAsync(b -> System.out.println("FiveAdNative: icon " + b.getWidth() + "x" + b.getHeight()));
        View button = new View(activity);
        // The button goes in the clickable list, so clicking it reaches the worker and raises
        // getClickCount.
        five.registerViews(five.getVideoView(), null, Arrays.asList(button));
        idle();
        button.performClick();
        System.out.println("LightAdWorker_6018: clicked " + worker.getClickCount());

        LightAdWorker_6018 empty = new LightAdWorker_6018();
        empty.init(activity, options(""));
        empty.preload();
        idle();
        System.out.println("LightAdWorker_6018: empty slot id: load failed " + empty.getLoadFailCount() + ", "
                + empty.getLastLoadError().getErrorType() + ", loaded " + empty.getLoadSuccessCount());
        // The wrapper accepts whatever the failed worker returns; AdapterTest shows that null
        // gives an empty title and a non-ad object gives NOT_LOADED.
        FiveAdNative none = new FiveAdNative(empty.getLastLoadSuccess());
        System.out.println("FiveAdNative: empty slot id: no ad to wrap, state " + none.getState() + ", title \""
                + none.getAdTitle() + "\"");
    }

    /**
     * Only app_id and slot_id are set; an empty slot id is passed through as is.
     */
    private static Bundle options(String slotId) {
        Bundle b = new Bundle();
        b.putString("app_id", "app1");
        b.putString("slot_id", slotId);
        return b;
    }
}
