// Stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob): a plain replacement so the app's code runs; not the real SDK.
package com.google.ads.mediation.admob;

/** Only used as a key (AdMobAdapter.class) for network extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
