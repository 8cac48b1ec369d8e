// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

/** SDK-wide switches. */
public final class AdfurikunSdk {
    private static boolean adNetworkTestMode;

    private AdfurikunSdk() {
    }

    public static boolean isAdNetworkTestMode() {
        return adNetworkTestMode;
    }

    /** Test hook: turn the SDK-wide ad-network test mode on or off (off at start). */
    public static void setAdNetworkTestMode(boolean testMode) {
        adNetworkTestMode = testMode;
    }
}
