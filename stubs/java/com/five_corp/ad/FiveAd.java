// Stand-in for the Five ad SDK (com.five_corp.ad): a plain replacement so the app's code runs; not the real SDK.
package com.five_corp.ad;

import android.content.Context;

/** SDK entry point: initialize records the config; ads load only after it. */
public final class FiveAd {
    private static FiveAdConfig config;

    private FiveAd() {
    }

    public static boolean isInitialized() {
        return config != null;
    }

    public static void initialize(Context context, FiveAdConfig fiveAdConfig) {
        config = fiveAdConfig;
    }

    /** Test hook: the config given to initialize (null before). */
    public static FiveAdConfig getConfig() {
        return config;
    }
}
