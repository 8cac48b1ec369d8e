/*
 * Builds a banner along the top of the title screen: an icon, a yellow title, a two-line subtitle
 * and a close button in one frame. load() picks an ad with ServerDataLoader.pickAd using a
 * persisted cycle count. A cached icon goes straight to applyIcon. Otherwise loadUpperIcon is
 * started, and the loading flag blocks further loads until applyIcon or reset clears it. applyIcon
 * also gives the matching AdEntry its own tappable view, advances the saved count and places the
 * banner in the container, replacing any earlier frame. Closing hides the frame and reloads only
 * when reloadCount is positive.
 */
package jp.obdeTia;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import common.Logger;

/**
 * タイトル上部広告ビュー
 */
class TitleUpperView {
    private AppContext owner;
    /** 読み込み回数  */
    public int reloadCount = 0;
    public FrameLayout container = null;
    /** アイコン以外  */
    public AdImageView upperImage = null;
    private String label = "";
    /** タイトルテキスト  */
    private TextView titleText = null;
    /** 広告文  */
    private TextView subtitleText = null;
    /** 閉じるボタン  */
    private TextView closeButton = null;
    /** 消去処理中  */
    private boolean closing = false;
    /** 読み込み中  */
    private boolean loading = false;
    /** 準備完了  */
    private boolean ready = true;
    /** 広告出現周期  */
    private int adCycleCount = 0;
    /** 広告のリンク先  */
    private String imagePath = "";
    /** エントリ  */
    private ArrayList<String> entries = new ArrayList<String>();
    /** フレーム  */
    private FrameLayout frame = null;
    /** パディング  */
    private float[] padding = new float[4];
    private int shownCount;
    private boolean paused = false;
    private boolean stopped = false;
    private int cycleLimit;
    /** カウント値  */
    private int countMax;

    /**
     * コンストラクタ
     * @param c
     */
    public TitleUpperView(AppContext c) {
        // The count is read from the TitleUpperView preferences, where applyIcon saves it after
        // each banner is built.
        owner = c;
        // 保存済みの広告周期カウント
        adCycleCount = owner.systemHelper.getPrefIntOrDefault(
                "TitleUpperView",
                "adSycleCount", 0);
        // 3分の1の確率で周期をリセットする
        if (owner.systemHelper.randomBelow(3) == 0)
            adCycleCount = 0;
    }

    public boolean isVisibleNow() {
        // Checks the container rather than the banner frame. It reflects whether the host layout
        // is shown, not whether the close button has hidden the frame.
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    /**
     * フレームがあるかどうかを返すメソッド
     * @return
     */
    public boolean hasFrame() {
        return frame != null;
    }

    /**
     * 広告アイコンを読み込む
     */
    public void load() {
        Logger.d("TitleUpperView load",loading);
        // Skips a second icon load while one is pending. If pickAd returns null, nothing is shown
        // and loading stays false.
        if (loading)
            return;
        ready = false;

        AssetConfig app = ServerDataLoader.pickAd(owner, owner.assetConfigs, adCycleCount,1, "icon", null);
        if (app != null) {
            // Icons are cached under the ad name plus "Icon", the key applyIcon writes. A repeat
            // pick of the same ad is built synchronously without loading.
            if (owner.imageCache.drawables.containsKey(app.name + "Icon")) {
                Drawable drawable = owner.imageCache.drawables
                        .get(app.name + "Icon");
                applyIcon(drawable, app);
            } else {
                ServerDataLoader loader = new ServerDataLoader(
                        owner);
                loader.loadUpperIcon(app.name);
                loading = true;
            }
        }
    }

    /**
     * 読み込みフラグをリセットする
     */
    public void reset() {
        // Clears the pending flag so a later load() can proceed even if an earlier load never
        // reached applyIcon.
        loading = false;
        ready = true;
    }

    /**
     * パディングを設定する
     * @param a
     * @param b
     * @param l
     * @param t
     */
    public void setPadding(float a, float b, float l, float t) {
        padding[0] = a;
        padding[1] = b;
        padding[2] = l;
        padding[3] = t;
    }

    /**
     * アイコンを適用する
     * @param _drawable
     * @param app
     */
    public void applyIcon(Drawable _drawable, AssetConfig app) {
        // Cleared first, so even the early returns below leave load() usable again.
        loading = false;
        AdEntry ad = AdEntry.findByTitle(owner.adEntries, "SELVEVIK");
        Logger.e("TitleUpperView set",app,ad);
        if(ad == null)
            ready = true;
        // With no matching AdEntry or no ad config, no banner is built and the cycle count is not
        // advanced.
        if (app == null || ad == null)
            return;
        Logger.d("appName",app.name);
        ad.view = new AdImageView(owner.activity, _drawable.mutate(),
                owner.storeUrlPrefix + app.path);
        ad.view.appContext = owner;
        ad.view.adId = app.name;
        ad.view.slotType = "icon";
        // Pre-increment stores the new value, e.g. a count of 4 saves 5.
        owner.systemHelper.putPrefInt("TitleUpperView", "adSycleCount", ++adCycleCount);
        // countMax defaults to the ad's iconInterval when nothing is saved, and a one-in-three
        // draw replaces it with iconInterval anyway. cycleLimit is two past the interval, e.g. an
        // interval of 5 gives 7.
        countMax = owner.systemHelper.getPrefIntOrDefault("TitleUpperView", "countMax", app.iconInterval);
        if (owner.systemHelper.randomBelow(3) == 0)
            countMax = app.iconInterval;
        reloadCount = 0;
        shownCount = 0;
        cycleLimit = app.iconInterval + 2;

        // アイコン以外
        owner.imageCache.drawables.put(app.name + "Icon",
                _drawable);
        imagePath = owner.storeUrlPrefix + app.path;
        upperImage = new AdImageView(owner.activity, _drawable,
                imagePath);
        upperImage.appContext = owner;
        upperImage.adId = app.name;
        upperImage.slotType = "upper";
        // Kept invisible until the banner is assembled and attached below.
        upperImage.setVisibility(View.INVISIBLE);

        // テキスト
        int i = (!AppContext.isJapanese ? 1
                : 0);
        // Row 0 of app.table holds the Japanese texts and row 1 the other language. Each row is
        // the title, then two subtitle lines. The renderer's font is used unless boldFont forces
        // the default bold face.
        Typeface face = owner.renderer.getTypeface(null);
        if (owner.config.boldFont) {
            face = Typeface.DEFAULT_BOLD;
        }

        titleText = new TextView(owner.activity);
        titleText.setText("[" + app.table[i][0] + "]");
        System.out.println("タイトルテキスト  " + titleText.getText());
        titleText.setTextColor(Color.rgb(255, 255, 0));
        // Sizes are pixels multiplied by the renderer scale, e.g. scale 2 gives a 32 px title on
        // phones and 48 px on tablets.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (owner.isTablet ? 24 : 16)
                        * owner.renderer.scale);
        titleText.setTypeface(face);

        subtitleText = new TextView(owner.activity);
        subtitleText.setText(app.table[i][1] + "\n"
                + app.table[i][2]);
        subtitleText.setTextColor(Color.rgb(255, 255, 255));
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (owner.isTablet ? 14 : 12)
                        * owner.renderer.scale);
        subtitleText.setTypeface(face);

        closeButton = new TextView(owner.activity);
        closeButton.setText(AppContext.isJapanese ? "とじる" : "CLOSE");
        closeButton.setTextColor(Color.rgb(150, 150, 150));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                owner.renderer.scale * 20);
        closeButton.setTypeface(face);

        // Eight radii of 3 round every corner. The 2 px inset with the same inner radii makes the
        // gray shape a ring around the text.
        float[] prm = { 3, 3, 3, 3, 3, 3, 3, 3 };
        ShapeDrawable draw = new ShapeDrawable(new RoundRectShape(prm,
                new RectF(2, 2, 2, 2), prm));
        draw.getPaint().setColor(Color.rgb(150, 150, 150));
        draw.setPadding(7, 5, 7, 5);
        AppContext.setBackground(closeButton, draw);
        closeButton.setClickable(true);
        // Reacts to any touch event by posting the hide to the UI thread. The closing flag makes
        // repeat touches do nothing until applyIcon builds a new banner.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (closing)
                            return;
                        closing = true;
                        // アニメーション
                        TranslateAnimation ani = new TranslateAnimation(0, 0, 0, owner.isTablet ? -100
                                * owner.renderer.scale : -150
                                * owner.renderer.scale);
                        // Zero duration makes the upward shift immediate. The frame is hidden
                        // right after the animation starts, and the end callback reloads when
                        // reloadCount is positive.
                        ani.setDuration(0);
                        ani.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                if (reloadCount > 0) {
                                    load();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }

                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }
                        });
                        // Walks up from the button to its RelativeLayout, then to the banner
                        // frame. If either parent is missing, nothing is hidden.
                        RelativeLayout lin = (RelativeLayout) v.getParent();
                        if (lin == null)
                            return;
                        FrameLayout f = (FrameLayout) lin.getParent();
                        if (f == null)
                            return;
                        f.startAnimation(ani);
                        f.setVisibility(View.INVISIBLE);
                    }
                });
                return true;
            }
        });

        // フレームに配置して表示する
        if (container == null)
            container = owner.rootLayout;
        // Removing the previous frame leaves only the latest banner from this object in the
        // container, which defaults to the root layout.
        if (frame != null)
            container.removeView(frame);
        // Generated ids let the RIGHT_OF and BELOW rules refer to the image and title. The title
        // sits beside the image, the subtitle under the title, and the close button at the right
        // edge.
        upperImage.setId(View.generateViewId());
        titleText.setId(View.generateViewId());
        RelativeLayout lin = new RelativeLayout(owner.activity);
        lin.addView(upperImage);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, upperImage.getId());
        lin.addView(titleText, lp);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, upperImage.getId());
        lp.addRule(RelativeLayout.BELOW, titleText.getId());
        lin.addView(subtitleText, lp);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lin.addView(closeButton, lp);
        frame = new FrameLayout(owner.activity);
        frame.addView(lin);
        container.addView(frame);
        upperImage.setVisibility(View.VISIBLE);
        // Re-arms the close button for the new banner.
        closing = false;
        Logger.d("TitleUpperView show", titleText.getText());
    }

}
