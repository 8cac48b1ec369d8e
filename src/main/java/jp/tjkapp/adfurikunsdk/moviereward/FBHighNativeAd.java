/*
 * Loads a native ad, builds a white RelativeLayout showing its media, AdChoices badge, icon,
 * advertiser name, body text and call-to-action button, and scales those parts to a requested
 * pixel size. load prepares a MediaView with a video renderer and starts the request, but the ad
 * is stored only when the internal listener's onAdLoaded fires, so setup must come after that
 * event. setup rebuilds the whole view tree, registers it with the ad for clicks and impressions,
 * then resizes it. Children are found again by the fixed IDs 101 to 107 they receive while built.
 * Ad and media events go to optional callbacks, which release clears.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.DefaultMediaViewVideoRenderer;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * State is kept across calls in the order load, the loaded event, setup, the resize methods, and
 * finally release.
 */
public final class FBHighNativeAd {

    public static final Companion Companion = new Companion();
    /**
     * Set only by onAdLoaded; load clears it, so it stays null while a request is pending.
     */
    private NativeAd nativeAd;
    /**
     * Root view returned by getNativeAdView; each setup replaces it with a new instance.
     */
    private RelativeLayout nativeAdView;

    /**
     * Made by load and reused by every later setup until release nulls it.
     */
    private MediaView mediaView;
    private MediaViewListener mediaViewListener;
    /**
     * Renderer attached to mediaView; its internal children are walked to find and resize the CTA
     * button over the video.
     */
    private DefaultMediaViewVideoRenderer videoRenderer;
    private NativeAdListener internalAdListener;
    private FBHighMediaViewListener mediaViewCallback;
    private FBHighNativeAdListener nativeAdCallback;

    /**
     * Walks renderer child 0, then that view's child 1, then its child 0, checking each type, so a
     * renderer with a different hierarchy is left untouched apart from its own size.
     */
    public final void changeMediaViewSize(int width, int height) {

        if (mediaView != null) {
            if (videoRenderer != null) {
                DefaultMediaViewVideoRenderer defaultView = videoRenderer;
                defaultView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

                View view = defaultView.getChildAt(0);
                RelativeLayout itemView = view instanceof RelativeLayout ? (RelativeLayout) view : null;

                View view1 = (itemView != null ? itemView.getChildAt(1) : null);
                RelativeLayout ctaContainer =
                        view1 instanceof RelativeLayout ? (RelativeLayout) view1 : null;
                View view2 = (ctaContainer != null ? ctaContainer.getChildAt(0) : null);
                TextView cta = view2 instanceof TextView ? (TextView) view2 : null;

                if (cta != null) {
                    // The button is a square one seventh of the height, e.g. height 700 gives a
                    // 100 by 100 px button.
                    int ctaSize = (int) ((float) height / 7);
                    cta.getLayoutParams().width = ctaSize;
                    cta.getLayoutParams().height = ctaSize;
                }
            }
        }
    }

    /**
     * Does nothing until setup has built a view; width and height are in pixels.
     */
    public final void changeNativeAdViewSize(int width, int height) {
        if (null == nativeAdView)
            return;

        RelativeLayout adView = nativeAdView;

        // These are FrameLayout params centred in the parent, so they apply as intended when the
        // host parent is a FrameLayout.
        adView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));

        // Media Viewの再配置とサイズ調整
        layoutMediaViews(adView, width, height);

        // Ad Viewsのサイズ調整
        resizeAdViews(adView, width, height);
    }

    // Media Viewの再配置とサイズ調整
    private void layoutMediaViews(RelativeLayout adView, int width, int height) {
        // 動画レンダラーは高さの80%
        int mediaViewHeight = (int) (height * 0.8);
        // With height 900 the renderer becomes 720 px high, while the MediaView itself takes the
        // full 900 px pinned to the top.
        if (null != mediaView) {
            RelativeLayout.LayoutParams mediaViewParams = new RelativeLayout.LayoutParams(width, height);
            mediaViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mediaView.setLayoutParams(mediaViewParams);
        }
        if (null != videoRenderer) {
            RelativeLayout.LayoutParams rendererParams = new RelativeLayout.LayoutParams(width, mediaViewHeight);
            rendererParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            videoRenderer.setLayoutParams(rendererParams);

            // Same three-level walk into the renderer as changeMediaViewSize, with each step
            // type-checked.
            View otherView = videoRenderer.getChildAt(0);
            RelativeLayout vgItem = otherView instanceof RelativeLayout ? (RelativeLayout) otherView : null;
            View ctaContainer = vgItem != null ? vgItem.getChildAt(1) : null;
            RelativeLayout vgCta = ctaContainer instanceof RelativeLayout ? (RelativeLayout) ctaContainer : null;
            View ctaButton = vgCta != null ? vgCta.getChildAt(0) : null;

            if (null != ctaButton) {
                // Integer division: a height of 900 gives 128 px.
                ctaButton.getLayoutParams().width = height / 7;
                ctaButton.getLayoutParams().height = height / 7;
            }


        }

        // AdChoicesViewのサイズ調整
        View choicesView = adView.findViewById(105);
        // ID 105 is given to the AdChoices view in buildMediaLayout; when the ad has no choices
        // icon the view is absent and this step is skipped.
        AdChoicesView adChoicesView = choicesView instanceof AdChoicesView ? (AdChoicesView) choicesView : null;
        if (adChoicesView != null) {
            // Sized from the renderer height, e.g. 720 * 0.14 = 100.8, truncated to 100 px.
            int size = (int) (mediaViewHeight * 0.14);
            ViewGroup.LayoutParams params = adChoicesView.getLayoutParams();
            params.width = size;
            params.height = size;
            adChoicesView.setLayoutParams(params);
        }
    }

    // Ad Viewsのサイズ調整
    private void resizeAdViews(RelativeLayout adView, int width, int height) {
        // レイアウトコンテナの高さを全体の20%に
        double layoutContainerHeight = height * 0.20 * calculateAspectRatio(width,height);

        // アイコンと各テキスト要素のサイズを調整
        View layoutView = adView.findViewById(107);
        // ID 107 is the bottom strip built in buildAdLayout; with a 1600 by 900 size the ratio
        // factor is 1, so the strip becomes 900 * 0.2 = 180 px high.
        RelativeLayout layoutContainer = layoutView instanceof RelativeLayout ? (RelativeLayout) layoutView : null;
        if (layoutContainer != null) {
            ViewGroup.LayoutParams params = layoutContainer.getLayoutParams();
            params.height = (int) layoutContainerHeight;
            layoutContainer.setLayoutParams(params);
        }

        // アイコンのサイズ
        View iconView = adView.findViewById(102);
        AdIconView iconView1 = iconView instanceof AdIconView ? (AdIconView) iconView : null;
        if (iconView1 != null) {
            // Icon is a square of 80% of the strip height, e.g. 144 px for a 180 px strip.
            int iconSize = (int) (layoutContainerHeight * 0.8);
            ViewGroup.LayoutParams params = iconView1.getLayoutParams();
            params.height = iconSize;
            params.width = iconSize;
        }

        // CTAボタンのサイズ
        View ctaView = adView.findViewById(106);
        TextView cta = ctaView instanceof TextView ? (TextView) ctaView : null;
        if (cta != null) {
            // For a 180 px strip the CTA is 144 px high with 54 px text; only its height is set,
            // so its width still follows its content.
            int ctaHeight = (int) (layoutContainerHeight * 0.80);
            float ctaTextSize = (float) (layoutContainerHeight * 0.3);
            cta.getLayoutParams().height = ctaHeight;
            cta.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctaTextSize);
        }

        // 広告主名のサイズ
        View advertiserView = adView.findViewById(103);
        TextView advertiserView1 = advertiserView instanceof TextView ? (TextView) advertiserView : null;
        if (advertiserView1 != null) {
            // Sizes are set in raw pixels (COMPLEX_UNIT_PX), so the strip's pixel height drives
            // them directly: 72 px title and 36 px body text for a 180 px strip.
            float titleSize = (float) (layoutContainerHeight * 0.40);
            advertiserView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }

        // 本文テキストのサイズ
        View textView = adView.findViewById(104);
        TextView textView2 = textView instanceof TextView ? (TextView) textView : null;
        if (textView2 != null) {
            float bodySize = (float) (layoutContainerHeight * 0.2);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize);
        }
    }

    // アスペクト比を計算する補助メソッド
    private float calculateAspectRatio(int width, int height) {
        // A 1080 by 1080 size gives 1.0 / 1.778 = 0.5625, so a square area gets a strip about half
        // as tall as a 16:9 one; a zero or negative side falls back to 1.
        if (width > 0 && height > 0) {
            float rawAspectRatio = (float) width / (float) height;
            // 16:9の比率を基準として相対的な大きさを決定
            return rawAspectRatio / (16f / 9f);
        }
        // デフォルト値を返す
        return 1f;
    }

    public final MediaView getMediaView() {
        return mediaView;
    }

    public final NativeAd getNativeAd() {
        return nativeAd;
    }

    public final View getNativeAdView() {
        return nativeAdView;
    }

    /**
     * True only while an ad is stored, reports itself loaded, and has not been invalidated.
     */
    public final boolean isLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded() && !nativeAd.isAdInvalidated();
    }

    public final boolean isVideoAd() {
        return nativeAd != null && (nativeAd.getAdCreativeType() == NativeAd.AdCreativeType.VIDEO);
    }

    /**
     * The old ad is destroyed and the field cleared right away, so isLoaded and setup see nothing
     * until the new ad's onAdLoaded arrives.
     */
    public final void load(Context context, String placementId) {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        this.nativeAd = null;

        // A fresh MediaView and renderer are made per load; a null context leaves the previous
        // ones in place.
        createMediaView(context);

        // 読み込み完了時にリスナー側でnativeAdへ設定される
        NativeAd nativeAd1 = new NativeAd(context, placementId);
        // The shared internal listener is what stores the ad once loading succeeds.
        nativeAd1.setAdListener(getInternalAdListener());

        nativeAd1.loadAd();
    }

    /**
     * Each registerViewForInteraction overload is a no-op until an ad is loaded.
     */
    public final void registerViewForInteraction(View container, MediaView mediaView) {
        NativeAd ad = nativeAd;
        if (null != ad) {
            ad.registerViewForInteraction(container, mediaView);
        }
    }

    public final void registerViewForInteraction(View container, MediaView mediaView, List<? extends View> clickableViews) {
        NativeAd ad = nativeAd;
        if (null != ad) {
            ad.registerViewForInteraction(container, mediaView, clickableViews);
        }
    }

    public final void registerViewForInteraction(View container, MediaView mediaView, ImageView iconView) {
        NativeAd ad = nativeAd;
        if (null != ad) {
            ad.registerViewForInteraction(container, mediaView, iconView);
        }
    }

    public final void registerViewForInteraction(View container, MediaView mediaView, ImageView iconView, List<? extends View> clickableViews) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(container, mediaView, iconView, clickableViews);
        }
    }

    public final void registerViewForInteraction(View container, MediaView mediaView, AdIconView iconView) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(container, mediaView, iconView);
        }
    }

    public final void registerViewForInteraction(View container, MediaView mediaView, AdIconView iconView, List<? extends View> clickableViews) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(container, mediaView, iconView, clickableViews);
        }
    }

    /**
     * Unregisters the views before destroying the ad, then drops every view and callback. Callers
     * must set their listeners again before the next load, and a setup after release without a new
     * load finds no ad and returns.
     */
    public final void release() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.destroy();
        }
        nativeAd = null;

        nativeAdView = null;
        mediaView = null;
        videoRenderer = null;

        internalAdListener = null;
        mediaViewListener = null;
        nativeAdCallback = null;
        mediaViewCallback = null;
    }

    public final void setMediaViewListener(final FBHighMediaViewListener callback) {
        mediaViewCallback = callback;
    }

    public final void setNativeAdListener(final FBHighNativeAdListener callback) {
        nativeAdCallback = callback;
    }

    /**
     * Requires a non-null context and a loaded ad; otherwise nothing changes.
     */
    public final void setup(Context context, int width, int height) {
        if (null == context) {
            return;
        }

        if (null == nativeAd) {
            return;
        }

        // The ad is unregistered from the previous tree before that tree is torn down and rebuilt.
        nativeAd.unregisterView();

        // Order matters: the container must exist before the media and text parts are added to it.
        createContainer(context);
        buildMediaLayout(context, nativeAd);
        buildAdLayout(context, nativeAd);

        RelativeLayout adView = nativeAdView;
        if (null != adView) {
            List<View> clickableViews = new ArrayList<>();

            // The CTA button (ID 106) is the only clickable view passed here; a missing CTA leaves
            // the list empty.
            View view0 = adView.findViewById(106);
            if (view0 != null) {
                clickableViews.add(view0);
            }

            MediaView mediaView = this.mediaView;

            View view1 = adView.findViewById(102); // icon
            AdIconView iconView = view1 instanceof AdIconView ? (AdIconView) view1 : null;
            // The icon overload is used only when an icon view was built, i.e. when the ad
            // provides an icon.
            if (null != iconView) {
                nativeAd.registerViewForInteraction(nativeAdView, mediaView, iconView, clickableViews);
            } else {
                nativeAd.registerViewForInteraction(nativeAdView, mediaView, clickableViews);
            }

            // Sizing runs after registration, on the finished tree, so every ID lookup can find
            // its view.
            changeNativeAdViewSize(width, height);
        }
    }

    /**
     * Same as the other setup, except the caller's views are added after the CTA to the clickable
     * list; a null list adds nothing.
     */
    public final void setup(Context context, int width, int height, ArrayList<View> views) {
        if (null == context) {
            return;
        }

        if (null == nativeAd) {
            return;
        }

        nativeAd.unregisterView();

        createContainer(context);
        buildMediaLayout(context, nativeAd);
        buildAdLayout(context, nativeAd);

        RelativeLayout adView = nativeAdView;
        if (null != adView) {
            List<View> clickableViews = new ArrayList<>();

            View view0 = adView.findViewById(106);
            if (view0 != null) {
                clickableViews.add(view0);
            }

            if (null != views) {
                for ( View view : views) {
                    clickableViews.add(view);
                }
            }

            MediaView mediaView = this.mediaView;

            View view1 = adView.findViewById(102); // icon
            AdIconView iconView = view1 instanceof AdIconView ? (AdIconView) view1 : null;
            if (null != iconView) {
                nativeAd.registerViewForInteraction(nativeAdView, mediaView, iconView, clickableViews);
            } else {
                nativeAd.registerViewForInteraction(nativeAdView, mediaView, clickableViews);
            }

            changeNativeAdViewSize(width, height);
        }
    }

    /**
     * Converts dp to px with the screen density, e.g. 4 dp at density 2.0 gives 8 px; callers
     * truncate with an int cast.
     */
    private float dpToPx(Context context, int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Detaches the old root from its host before creating a white replacement, so the previous ad
     * layout does not stay on screen.
     */
    private void createContainer(Context context) {
        if (null == context) {
            return;
        }

        RelativeLayout rl = nativeAdView;
        if (null != rl) {
            rl.removeAllViews();

            ViewParent parent = rl.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup parentVg = (ViewGroup) parent;
                parentVg.removeView(rl);
            }
        }

        nativeAdView = new RelativeLayout(context);
        nativeAdView.setBackgroundColor(Color.WHITE);
    }

    private void createMediaView(Context context) {
        if (null == context) {
            return;
        }

        // ID 101 identifies the MediaView inside the built tree.
        this.mediaView = new MediaView(context);
        mediaView.setId(101);
        // 動画レンダラーを設定
        videoRenderer = new DefaultMediaViewVideoRenderer(context);
        // The renderer is attached and the listener installed here, once per load, rather than on
        // each setup.
        mediaView.setVideoRenderer(videoRenderer);
        mediaView.setListener(getMediaViewListener());
    }

    /**
     * Adds a media block holding the MediaView and, when the ad has a choices icon, the AdChoices
     * badge at the top right; an empty block is not added.
     */
    private void buildMediaLayout(Context context, NativeAd nativeAd) {
        if (null == context) {
            return;
        }

        // MediaViewの設定
        RelativeLayout mediaContainer = new RelativeLayout(context);
        if (mediaView != null) {
            // The MediaView may still sit in the tree from an earlier setup, and Android refuses
            // to add a child that already has a parent, so it is detached first.
            ViewParent parent = mediaView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mediaView);
            }
            mediaContainer.addView(mediaView);
        }

        // AdChoicesViewの追加
        if (null != nativeAd.getAdChoicesIcon()) {
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
            adChoicesView.setId(105);

            RelativeLayout.LayoutParams acParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            acParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            acParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            acParams.rightMargin = (int) dpToPx(context, 4);
            adChoicesView.setLayoutParams(acParams);

            mediaContainer.addView(adChoicesView);
        }
        if (mediaContainer.getChildCount() > 0) {
            // 最終的なAd Viewに追加
            nativeAdView.addView(mediaContainer);
        }
    }

    /**
     * Builds the bottom strip (ID 107) with an icon on the left, CTA on the right and text
     * between; each part appears only when the ad supplies its data, and an empty strip is not
     * added.
     */
    private void buildAdLayout(Context context, NativeAd nativeAd) {
        if (null == context) {
            return;
        }

        // レイアウトコンテナの設定（高さを動的に変更可能に）
        RelativeLayout layoutContainer = new RelativeLayout(context);
        layoutContainer.setId(107);

        RelativeLayout.LayoutParams lcParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lcParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        layoutContainer.setLayoutParams(lcParams);

        // アイコンの追加
        AdIconView iconView = null;
        // The icon's wrap-content height is replaced later by resizeAdViews, which sets both sides
        // to a square.
        if (null != nativeAd.getAdIcon()) {
            iconView = new AdIconView(context);
            iconView.setId(102);

            RelativeLayout.LayoutParams icParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            icParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            icParams.addRule(RelativeLayout.CENTER_VERTICAL);
            icParams.leftMargin = (int) dpToPx(context, 4);
            iconView.setLayoutParams(icParams);

            layoutContainer.addView(iconView);
        }

        TextView cta = null;
        String callToAction = nativeAd.getAdCallToAction();
        // The button is shown only when the ad has CTA text and reports that it has a call to
        // action.
        if (null != callToAction && nativeAd.hasCallToAction()) {
            cta = new TextView(context);
            cta.setId(106);
            cta.setText(callToAction);
            cta.setGravity(Gravity.CENTER);
            cta.setTextColor(Color.WHITE);

            // 背景とパディングを設定
            GradientDrawable ctaBackground = new GradientDrawable();
            ctaBackground.setCornerRadius(dpToPx(context, 5));
            ctaBackground.setColor(Color.parseColor("#4286F4"));
            cta.setBackgroundDrawable(ctaBackground);

            int ctaPadding = (int) dpToPx(context, 4);
            cta.setPadding(ctaPadding, 0, ctaPadding, 0);

            // CTAのレイアウトパラメータ
            RelativeLayout.LayoutParams ctaParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            ctaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ctaParams.addRule(RelativeLayout.CENTER_VERTICAL);
            ctaParams.rightMargin = (int) dpToPx(context, 4);
            cta.setLayoutParams(ctaParams);

            layoutContainer.addView(cta);
        }

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // テキストレイアウトをアイコンとCTAの間に配置
        if (null != iconView) {
            // The text block is placed after the icon and before the CTA by their IDs, and only
            // for the parts that exist; without them it aligns to the strip's own edges.
            textParams.addRule(RelativeLayout.RIGHT_OF, 102);
        }
        if (null != cta) {
            textParams.addRule(RelativeLayout.LEFT_OF, 106);
        }
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.leftMargin = (int) dpToPx(context, 4);
        textParams.rightMargin = (int) dpToPx(context, 4);
        textLayout.setLayoutParams(textParams);

        // A missing advertiser name or body text just leaves that line out; if both are missing
        // the text block is not added.
        String advertiserName = nativeAd.getAdvertiserName();
        if (null != advertiserName) {
            TextView tv = new TextView(context);
            tv.setId(103);
            tv.setText(advertiserName);
            tv.setTypeface(Typeface.DEFAULT_BOLD);

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            tv.setLayoutParams(tvParams);
            textLayout.addView(tv);
        }

        String adBodyText = nativeAd.getAdBodyText();
        if (null != adBodyText) {
            TextView tv = new TextView(context);
            tv.setId(104);
            tv.setText(adBodyText);

            LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            tv.setLayoutParams(tvParams);

            textLayout.addView(tv);
        }

        // テキストレイアウトをコンテナに追加
        if (textLayout.getChildCount() > 0) {
            layoutContainer.addView(textLayout);
        }

        // レイアウトコンテナをメインのAd Viewに追加
        if (layoutContainer.getChildCount() > 0) {
            nativeAdView.addView(layoutContainer);
        }
    }

    /**
     * Built lazily and reused for every MediaView made by load; each event reads mediaViewCallback
     * when it arrives, so a null callback drops the event.
     */
    private MediaViewListener getMediaViewListener() {

        if (mediaViewListener == null) {
            mediaViewListener = new MediaViewListener() {
                @Override
                public void onVolumeChange(MediaView mediaView, float volumeLevel) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onVolumeChange(mediaView, volumeLevel);
                    }
                }

                @Override
                public void onPause(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onPause(mediaView);
                    }
                }

                @Override
                public void onFullscreenForeground(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onFullscreenForeground(mediaView);
                    }
                }

                @Override
                public void onExitFullscreen(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onExitFullscreen(mediaView);
                    }
                }

                @Override
                public void onEnterFullscreen(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onEnterFullscreen(mediaView);
                    }
                }

                @Override
                public void onFullscreenBackground(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onFullscreenBackground(mediaView);
                    }
                }

                @Override
                public void onComplete(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onComplete(mediaView);
                    }
                }

                @Override
                public void onPlay(MediaView mediaView) {
                    FBHighMediaViewListener listener = mediaViewCallback;
                    if (null != listener) {
                        listener.onPlay(mediaView);
                    }
                }
            };
        }
        return mediaViewListener;
    }

    /**
     * One listener is shared by every request until release clears it. Each event reads
     * nativeAdCallback when it fires, so callbacks set after load are still used.
     */
    private NativeAdListener getInternalAdListener() {
        if (null == internalAdListener) {
            internalAdListener = new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    FBHighNativeAdListener listener = nativeAdCallback;
                    if (null != listener) {
                        listener.onError(ad, adError);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Stores the ad before forwarding, so a callback that calls isLoaded or setup
                    // from onAdLoaded already sees it; the cast holds because this listener is
                    // only attached to NativeAd instances.
                    if (null != ad) {
                        nativeAd = (NativeAd) ad;
                    }

                    FBHighNativeAdListener listener = nativeAdCallback;
                    if (null != listener) {
                        listener.onAdLoaded(ad);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    FBHighNativeAdListener listener = nativeAdCallback;
                    if (null != listener) {
                        listener.onAdClicked(ad);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    FBHighNativeAdListener listener = nativeAdCallback;
                    if (null != listener) {
                        listener.onLoggingImpression(ad);
                    }
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                    FBHighNativeAdListener listener = nativeAdCallback;
                    if (null != listener) {
                        listener.onMediaDownloaded(ad);
                    }
                }
            };
        }
        return internalAdListener;
    }

    /**
     * Has no members, and its private constructor leaves the static field as the only instance.
     */
    public static final class Companion {

        private Companion() {
        }
    }
}
