// Stand-in for Adfurikun SDK (jp.tjkapp.adfurikunsdk): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Each addIntersAdSetting call adds the setting at the next index (0, 1, ...); that index counts as loaded.
 * showIntersAd reports onAdfurikunIntersAdClose(index) later when a listener is given.
 */
public final class AdfurikunIntersAd {
    private static final List<String> appKeys = new ArrayList<String>();

    private AdfurikunIntersAd() {
    }

    public static synchronized void addIntersAdSetting(Activity activity, String appKey, String name, int frequency, int max,
                                                       String positiveButton, String negativeButton) {
        appKeys.add(appKey);
    }

    public static synchronized boolean isLoadFinished(int index) {
        return index >= 0 && index < appKeys.size();
    }

    public static void showIntersAd(Activity activity, final int index, final OnAdfurikunIntersAdFinishListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdfurikunIntersAdClose(index);
            }
        });
    }

    public static synchronized void adfurikunIntersAdFinalizeAll() {
        appKeys.clear();
    }
}
