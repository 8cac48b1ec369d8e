// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** The ad's media area: holds the video renderer as its child and keeps the listener. */
public class MediaView extends FrameLayout {
    private DefaultMediaViewVideoRenderer renderer;
    private MediaViewListener listener;

    public MediaView(Context context) {
        super(context);
    }

    public void setVideoRenderer(DefaultMediaViewVideoRenderer renderer) {
        if (this.renderer != null) {
            removeView(this.renderer);
        }
        this.renderer = renderer;
        if (renderer != null) {
            addView(renderer);
        }
    }

    public void setListener(MediaViewListener listener) {
        this.listener = listener;
    }
}
