// Stand-in for the Five ad SDK (com.five_corp.ad): a plain replacement so the app's code runs; not the real SDK.
package com.five_corp.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A native Five ad for one slot. The project reaches this class only by reflection (LightAdWorker_6018, FiveAdNative.kt).
 * loadAdAsync() goes LOADING at once and LOADED later on the main looper, then reports onFiveAdLoad; it reports
 * onFiveAdError instead when FiveAd is not initialized or the slot id is empty. The loaded ad is an image ad whose
 * content view is a plain View; its texts are what a test gave it through setAdContent (null otherwise).
 */
public class FiveAdNative implements FiveAdInterface {
    public interface LoadImageCallback {
        void onImageLoad(Bitmap bitmap);
    }

    private static final int ICON_SIZE = 16;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String slotId;
    private FiveAdListener listener;
    private FiveAdState state = FiveAdState.NOT_LOADED;
    private CreativeType creativeType = CreativeType.NOT_LOADED;
    private View videoView;
    private boolean soundEnabled;
    private String fiveAdTag;
    private String adTitle;
    private String advertiserName;
    private String descriptionText;
    private String buttonText;
    private String adParameter;
    private final List<View> clickViews = new ArrayList<>();

    public FiveAdNative(Context context, String slotId) {
        this.context = context;
        this.slotId = slotId;
    }

    /** Test hook: the texts this ad carries (any may be null). */
    public void setAdContent(String adTitle, String advertiserName, String descriptionText, String buttonText,
                             String adParameter) {
        this.adTitle = adTitle;
        this.advertiserName = advertiserName;
        this.descriptionText = descriptionText;
        this.buttonText = buttonText;
        this.adParameter = adParameter;
    }

    public void setListener(FiveAdListener listener) {
        this.listener = listener;
    }

    public FiveAdListener getListener() {
        return listener;
    }

    public void loadAdAsync() {
        if (state != FiveAdState.NOT_LOADED) {
            return;
        }
        state = FiveAdState.LOADING;
        main.post(new Runnable() {
            @Override
            public void run() {
                FiveAdListener l = listener;
                FiveAdListener.ErrorCode error = null;
                if (!FiveAd.isInitialized()) {
                    error = FiveAdListener.ErrorCode.NOT_INITIALIZED;
                } else if (slotId == null || slotId.isEmpty()) {
                    error = FiveAdListener.ErrorCode.EMPTY_SLOT_ID;
                }
                if (error != null) {
                    state = FiveAdState.NOT_LOADED;
                    if (l != null) {
                        l.onFiveAdError(FiveAdNative.this, error);
                    }
                    return;
                }
                videoView = new View(context);
                creativeType = CreativeType.IMAGE;
                state = FiveAdState.LOADED;
                if (l != null) {
                    l.onFiveAdLoad(FiveAdNative.this);
                }
            }
        });
    }

    public FiveAdState getState() {
        return state;
    }

    public CreativeType getCreativeType() {
        return creativeType;
    }

    @Override
    public String getSlotId() {
        return slotId;
    }

    public View getVideoView() {
        return videoView;
    }

    /** Width of the content view in dp (0 before load or layout). */
    public int getContentViewLogicalWidth() {
        return videoView == null ? 0 : Math.round(videoView.getWidth() / density());
    }

    /** Height of the content view in dp (0 before load or layout). */
    public int getContentViewLogicalHeight() {
        return videoView == null ? 0 : Math.round(videoView.getHeight() / density());
    }

    public void enableSound(boolean enabled) {
        soundEnabled = enabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getAdParameter() {
        return adParameter;
    }

    public String getFiveAdTag() {
        return fiveAdTag;
    }

    public void setFiveAdTag(String fiveAdTag) {
        this.fiveAdTag = fiveAdTag;
    }

    /** Reports onFiveAdReplay later, if loaded. */
    public void replay() {
        if (state != FiveAdState.LOADED) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                FiveAdListener l = listener;
                if (l != null) {
                    l.onFiveAdReplay(FiveAdNative.this);
                }
            }
        });
    }

    /** Calls back later with a small icon bitmap (null if not loaded). */
    public void loadIconImageAsync(LoadImageCallback callback) {
        postImage(callback);
    }

    /** Calls back later with a small information-icon bitmap (null if not loaded). */
    public void loadInformationIconImageAsync(LoadImageCallback callback) {
        postImage(callback);
    }

    /** Clicks on the clickable views report onFiveAdClick; reports onFiveAdImpressionImage later, if loaded. */
    public void registerViews(View adView, View informationIconView, List<View> clickableViews) {
        for (View v : clickViews) {
            v.setOnClickListener(null);
        }
        clickViews.clear();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiveAdListener l = listener;
                if (state == FiveAdState.LOADED && l != null) {
                    l.onFiveAdClick(FiveAdNative.this);
                }
            }
        };
        if (clickableViews != null) {
            for (View v : clickableViews) {
                if (v != null) {
                    v.setOnClickListener(click);
                    clickViews.add(v);
                }
            }
        }
        if (state == FiveAdState.LOADED) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    FiveAdListener l = listener;
                    if (l != null) {
                        l.onFiveAdImpressionImage(FiveAdNative.this);
                    }
                }
            });
        }
    }

    private void postImage(final LoadImageCallback callback) {
        if (callback == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                if (state == FiveAdState.LOADED) {
                    image = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
                    image.eraseColor(0xFF16A085);
                }
                callback.onImageLoad(image);
            }
        });
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }
}
