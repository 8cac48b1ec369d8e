/*
 * Shows one ad as a tappable image, either a static Drawable stretched to fit or a looping Movie
 * drawn frame by frame in onDraw. Both constructors call setupTouch. Its listener opens the link
 * with an ACTION_VIEW intent on the first touch. When appContext is set, it also records the tap
 * and sends tracking events with adId and slotType. Those public fields are read only at touch
 * time, so callers may assign them after construction.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import common.Logger;

/**
 *	広告画像ビュー
 */
class AdImageView extends ImageView
{
    /**
     * Set on the first touch and never cleared in this class, so each view opens its link at most
     * once. The listener sees every touch event, so the first down already counts.
     */
    boolean clicked = false;//叩きすぎ防止
    private Movie movie;
    private long animStartTime;
    public String url = "";
    public AppContext appContext = null;
    public String adId = "";
    public String slotType = "";

    public AdImageView(Context context, Drawable drawable, String url) {
        super(context);
        setImageDrawable(drawable);
        setScaleType(ScaleType.FIT_XY);
        this.url = url;
        setupTouch(context, url);
    }

    /**
     * The listener captures the context and url arguments, so later changes to the public url
     * field do not change where a tap goes.
     */
    private void setupTouch(final Context context, final String url) {
        setClickable(true);
        if(touchListener == null)
            touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(clicked)
                        return true;
                    clicked = true;
                    PackageManager pm = context.getPackageManager();
                    Intent intent = new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The intent is started only if some activity can handle it. With no match the
                    // touch is consumed, nothing opens, and clicked stays set.
                    List<ResolveInfo> resInfo = pm
                            .queryIntentActivities(intent, 0);
                    if (resInfo.size() > 0) {
                        context.startActivity(intent);
                        // Tracking runs only after a successful launch and only when appContext
                        // was assigned. The month preference is keyed by the link itself.
                        if(appContext != null){
                            appContext.systemHelper.putPrefInt("AppData_Month_Tap",url,GameScene.getMonth());
                            String page = "AdClickData";
                            AppContext.trackEvent(appContext.activity,
                                    "UA-XXXXXXXX-X", page,
                                    adId,
                                    slotType + "_a");
                            Logger.event(page,adId,
                                    slotType + "_a");
                        }
                    }
                    return true;
                }
            };
        setOnTouchListener(touchListener);
    }

    /**
     *
     * @param context
     * @param _movie
     * @param url
     */
    public AdImageView(Context context, Movie _movie,String url) {
        super(context);
        movie = _movie;
        this.url = url;
        setupTouch(context, url);
        // Movie frames are drawn straight onto the Canvas, and this requests a software layer for
        // that drawing.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * -1 means no forced size. onDraw checks only forcedWidth, so both values are expected to be
     * set together.
     */
    private int forcedWidth = -1;
    private int forcedHeight = -1;
    public void setForcedSize(int width, int height) {
        this.forcedWidth = width;
        this.forcedHeight = height;
    }

    private OnTouchListener touchListener = null;
    /**
     * Disabling removes the listener as well as clickability. Enabling restores the one built in
     * setupTouch.
     */
    public void setTouchEnabled(boolean enabled) {
        Logger.d("isClickable",enabled);
        setClickable(enabled);
        if(enabled) {
            if (touchListener != null)
                setOnTouchListener(touchListener);
        } else {
            setOnTouchListener(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(movie != null) {
            long now = SystemClock.uptimeMillis();
            // Zero marks "not started", so the first drawn frame becomes time zero of the
            // animation.
            if (animStartTime == 0) {
                animStartTime = now;
            }

            int relTime = 0;
            // Elapsed time wraps at the movie length, e.g. a 1000 ms duration with 2350 ms elapsed
            // gives frame time 350. A zero duration stays on frame 0.
            if(movie.duration() != 0)
                relTime = (int) ((now - animStartTime) % movie.duration());
            movie.setTime(relTime);

            if(forcedWidth != -1 && movie.width() != 0 && movie.height() != 0) {
                // Each axis scales independently, e.g. a forced 200x100 over a 100x50 movie gives
                // scales 2 and 2.
                float scaleX = 1.f * forcedWidth / movie.width();
                float scaleY = 1.f * forcedHeight / movie.height();
                canvas.scale(scaleX, scaleY);
            }
            movie.draw(canvas, 0, 0);
            // Requests the next frame right away, so the movie redraws continuously while the view
            // is shown. The sleep then pauses the drawing thread 10 ms per frame.
            postInvalidateOnAnimation();
            try {
                Thread.sleep(10);
            } catch(InterruptedException ex) {
                // ignore
            }
        }
    }
}
