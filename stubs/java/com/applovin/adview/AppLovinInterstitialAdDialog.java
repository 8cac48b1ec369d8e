// Stand-in for AppLovin SDK (com.applovin): a plain replacement so the app's code runs; not the real SDK.
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;

/** The app sets no display listener, so showing has nothing to report back; the dialog only remembers the ad. */
public final class AppLovinInterstitialAdDialog {
    private AppLovinAd shownAd;

    AppLovinInterstitialAdDialog() {
    }

    public void showAndRender(AppLovinAd ad) {
        shownAd = ad;
    }
}
