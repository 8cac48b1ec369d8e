/*
 * Builds a banner ad view of fixed height (AdSize.BANNER_HEIGHT_50), wraps it in a white
 * RelativeLayout that callers place on screen, and forwards the ad SDK's events to an optional
 * FBHighNativeAdListener. load first tears down any earlier banner through release, then creates
 * the banner and its wrapper, attaches the banner, installs the shared internal listener and
 * starts the request. release destroys the banner and detaches the wrapper from its parent, so a
 * host must call getBannerAdView again after each load.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdListener;

public final class FBHighBannerAd {

    /**
     * Current banner; load sets it, onAdLoaded replaces it with the loaded ad, and release nulls
     * it.
     */
    private AdView bannerAd;
    /**
     * White wrapper handed out by getBannerAdView; each load builds a new one.
     */
    private RelativeLayout bannerContainer;
    /**
     * Built once on first use and kept across loads and releases.
     */
    private NativeAdListener internalAdListener;
    private FBHighNativeAdListener nativeAdListener;

    public final AdView getBannerAd() {
        return bannerAd;
    }

    /**
     * Returns the wrapper rather than the AdView itself; null before the first load and after
     * release.
     */
    public final View getBannerAdView() {
        return bannerContainer;
    }

    public final void setNativeAdListener(final FBHighNativeAdListener nativeAdListener) {
        this.nativeAdListener = nativeAdListener;
    }

    public final void load(Context context, String placementId) {

        // Clearing first destroys the previous banner and detaches the old wrapper, so an instance
        // never holds two banners at once.
        release();

        this.bannerAd = new AdView(context, placementId, AdSize.BANNER_HEIGHT_50);

        // With a null context no wrapper is made, and the null check below skips addView.
        createContainer(context);

        ViewGroup viewGroup = bannerContainer;
        if (viewGroup != null) {
            viewGroup.addView(bannerAd);
        }

        AdView adView = bannerAd;
        if (adView != null) {
            // The listener goes on before loadAd because the SDK reports the load result through
            // it.
            adView.setAdListener(getInternalAdListener());
            adView.loadAd();
        }
    }

    public final void release() {

        AdView adView = bannerAd;
        if (adView != null) {
            adView.destroy();
        }
        bannerAd = null;

        // Removing the children and then the wrapper from its host leaves nothing stale on screen
        // for the dropped banner.
        ViewGroup viewGroup = bannerContainer;
        if (viewGroup != null) {
            viewGroup.removeAllViews();

            ViewParent parent = viewGroup.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(viewGroup);
            }
        }
        bannerContainer = null;
    }

    private void createContainer(Context context) {
        if (null == context) {
            return;
        }

        // In load this field is already null after release, so this branch only matters for other
        // callers.
        RelativeLayout rl = bannerContainer;
        if (null != rl) {
            rl.removeAllViews();

            ViewParent parent = rl.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentVg = (ViewGroup) parent;
                parentVg.removeView(rl);
            }
        }

        bannerContainer = new RelativeLayout(context);
        bannerContainer.setBackgroundColor(Color.WHITE);
    }

    /**
     * Each callback reads nativeAdListener when the event arrives, so a listener set or replaced
     * after load still receives later events, and a null one simply drops them.
     */
    private NativeAdListener getInternalAdListener() {
        if (null == internalAdListener) {
            internalAdListener = new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    FBHighNativeAdListener listener = nativeAdListener;
                    if (null != listener) {
                        listener.onError(ad, adError);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The cast holds because this listener is attached only to AdView instances,
                    // in load.
                    if (null != ad) {
                        bannerAd = (AdView) ad;
                    }
                    FBHighNativeAdListener listener = nativeAdListener;
                    if (null != listener) {
                        listener.onAdLoaded(ad);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    FBHighNativeAdListener listener = nativeAdListener;
                    if (null != listener) {
                        listener.onAdClicked(ad);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    FBHighNativeAdListener listener = nativeAdListener;
                    if (null != listener) {
                        listener.onLoggingImpression(ad);
                    }
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                    FBHighNativeAdListener listener = nativeAdListener;
                    if (null != listener) {
                        listener.onMediaDownloaded(ad);
                    }
                }
            };
        }
        return internalAdListener;
    }
}
