// Stand-in for Adfurikun SDK (jp.tjkapp.adfurikunsdk): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

public final class AdfurikunWallAd {
    private static String appKey;

    private AdfurikunWallAd() {
    }

    public static synchronized void initializeWallAdSetting(Activity activity, String key) {
        appKey = key;
    }

    public static synchronized void adfurikunWallAdFinalizeAll() {
        appKey = null;
    }
}
