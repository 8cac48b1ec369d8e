// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain replacement so the app's code runs; not the real SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/** load() succeeds later for any non-empty unit id; show() reports shown, then dismissed, once per ad. */
public final class InterstitialAd {
    /**
     * Fakes an interstitial: load posts success for any non-empty unit id and ignores the request,
     * while show posts "shown" then "dismissed" to the callback, or a failure on repeat shows.
     */
    private final ResponseInfo responseInfo = new ResponseInfo(AdMobAdapter.class.getName());
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd() {
    }

    public static void load(Context context, final String adUnitId, AdRequest request, final InterstitialAdLoadCallback loadCallback) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.length() == 0) {
                    loadCallback.onAdFailedToLoad(new LoadAdError("Invalid ad unit id"));
                } else {
                    loadCallback.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void show(Activity activity) {
        final boolean again = shown;
        shown = true;
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                FullScreenContentCallback cb = callback;
                if (cb == null) return;
                if (again) {
                    cb.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown"));
                    return;
                }
                cb.onAdShowedFullScreenContent();
                // Dismissal comes on the next main-loop turn, unlike the real SDK, which waits for
                // the user to close the ad.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        FullScreenContentCallback cb = callback;
                        if (cb != null) cb.onAdDismissedFullScreenContent();
                    }
                });
            }
        });
    }
}
