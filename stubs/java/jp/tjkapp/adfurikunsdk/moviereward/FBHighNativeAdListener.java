// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;

/** Callbacks FBHighBannerAd and FBHighNativeAd forward from the Audience Network ad. */
public interface FBHighNativeAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
