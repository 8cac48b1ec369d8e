// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A banner: a plain View of the size's height. loadAd() reports onAdLoaded (or onError for an empty placement id)
 * later on the main looper; a click on the loaded banner reports onAdClicked.
 */
public class AdView extends FrameLayout implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (adSize.heightDp * context.getResources().getDisplayMetrics().density));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeAdListener l = listener;
                if (loaded && !destroyed && l != null) {
                    l.onAdClicked(AdView.this);
                }
            }
        });
    }

    /**
     * Takes a NativeAdListener here; the real AdView takes the wider AdListener, which
     * NativeAdListener extends.
     */
    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                NativeAdListener l = listener;
                if (placementId == null || placementId.isEmpty()) {
                    if (l != null) {
                        l.onError(AdView.this, new AdError("empty placement id"));
                    }
                    return;
                }
                loaded = true;
                if (l != null) {
                    l.onAdLoaded(AdView.this);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
