// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

/** The pieces of a loaded Five native ad: the worker that loaded it and the raw com.five_corp.ad.FiveAdNative. */
public class FiveParts {
    private final LightAdWorker worker;
    private final Object nativeAd;

    /** owner: unused (callers pass null). */
    public FiveParts(Object owner, LightAdWorker worker, Object nativeAd) {
        this.worker = worker;
        this.nativeAd = nativeAd;
    }

    public LightAdWorker getWorker() {
        return worker;
    }

    public Object getNativeAd() {
        return nativeAd;
    }
}
