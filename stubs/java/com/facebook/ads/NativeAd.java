// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A native ad. loadAd() reports onAdLoaded then onMediaDownloaded later on the main looper (onError for an empty
 * placement id); the loaded ad is an image ad with a small icon and AdChoices icon. Its texts are what a test gave it
 * through setAdContent (null otherwise). registerViewForInteraction makes the clickable views report onAdClicked and
 * reports onLoggingImpression later.
 */
public class NativeAd implements Ad {
    public enum AdCreativeType { IMAGE, VIDEO }

    private static final int ICON_SIZE = 16;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private AdCreativeType creativeType;
    private Bitmap icon;
    private Bitmap adChoicesIcon;
    private String advertiserName;
    private String bodyText;
    private String callToAction;
    private final List<View> clickViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /** Test hook: the texts this ad carries (any may be null). */
    public void setAdContent(String advertiserName, String bodyText, String callToAction) {
        this.advertiserName = advertiserName;
        this.bodyText = bodyText;
        this.callToAction = callToAction;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                NativeAdListener l = listener;
                if (placementId == null || placementId.isEmpty()) {
                    if (l != null) {
                        l.onError(NativeAd.this, new AdError("empty placement id"));
                    }
                    return;
                }
                // Each load here yields an image ad with solid-colour 16-pixel icons, whereas
                // Audience Network ads can also be video.
                creativeType = AdCreativeType.IMAGE;
                icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                adChoicesIcon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                icon.eraseColor(0xFF3B5998);
                adChoicesIcon.eraseColor(0xFF00AEEF);
                loaded = true;
                if (l != null) {
                    l.onAdLoaded(NativeAd.this);
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeAdListener l2 = listener;
                        if (l2 != null) {
                            l2.onMediaDownloaded(NativeAd.this);
                        }
                    }
                });
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Stand-in ads do not expire. */
    public boolean isAdInvalidated() {
        return false;
    }

    public AdCreativeType getAdCreativeType() {
        return creativeType;
    }

    public Bitmap getAdChoicesIcon() {
        return adChoicesIcon;
    }

    public Bitmap getAdIcon() {
        return icon;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public boolean hasCallToAction() {
        return callToAction != null && !callToAction.isEmpty();
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getAdBodyText() {
        return bodyText;
    }

    /**
     * Each overload ignores the MediaView, whereas Audience Network renders the ad's media into
     * it.
     */
    public void registerViewForInteraction(View view, MediaView mediaView) {
        register(view, null, null);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<? extends View> clickableViews) {
        register(view, null, clickableViews);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView) {
        register(view, iconView, null);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView,
                                           List<? extends View> clickableViews) {
        register(view, iconView, clickableViews);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView) {
        register(view, iconView, null);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView,
                                           List<? extends View> clickableViews) {
        register(view, iconView, clickableViews);
    }

    public void destroy() {
        unregisterView();
        listener = null;
    }

    public void unregisterView() {
        for (View v : clickViews) {
            v.setOnClickListener(null);
        }
        clickViews.clear();
    }

    private void register(View view, ImageView iconView, List<? extends View> clickableViews) {
        unregisterView();
        if (iconView != null && icon != null) {
            iconView.setImageBitmap(icon);
        }
        List<? extends View> views = clickableViews != null ? clickableViews : Collections.singletonList(view);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeAdListener l = listener;
                if (loaded && l != null) {
                    l.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View v : views) {
            if (v != null) {
                v.setOnClickListener(click);
                clickViews.add(v);
            }
        }
        // Logs the impression soon after registration without checking that the view is on screen,
        // unlike Audience Network, which waits until the ad is visible.
        if (loaded) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    NativeAdListener l = listener;
                    if (l != null) {
                        l.onLoggingImpression(NativeAd.this);
                    }
                }
            });
        }
    }
}
