// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain replacement so the app's code runs; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A plain View; loadAd reports onAdLoaded (onAdFailedToLoad for an empty ad unit id) to the listener set at delivery
 * time, unless destroyed.
 */
public final class AdView extends View {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Unlike the real SDK, nothing is fetched and the ad size is never checked.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (destroyed || listener == null) return;
                if (adUnitId == null || adUnitId.isEmpty()) listener.onAdFailedToLoad(new LoadAdError("empty ad unit id"));
                else listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
