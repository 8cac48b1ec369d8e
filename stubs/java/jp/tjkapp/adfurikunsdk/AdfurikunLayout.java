// Stand-in for Adfurikun SDK (jp.tjkapp.adfurikunsdk): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.widget.FrameLayout;

/** A plain FrameLayout holding the rotation state of an Adfurikun banner/icon slot. */
public class AdfurikunLayout extends FrameLayout {
    private String appKey;
    private int transitionType;
    private boolean rotating;
    private boolean resumed;
    private boolean destroyed;
    private int adIndex;

    public AdfurikunLayout(Context context) {
        super(context);
    }

    public void setAdfurikunAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setTransitionType(int transitionType) {
        this.transitionType = transitionType;
    }

    public void startRotateAd() {
        if (!destroyed) rotating = true;
    }

    public void stopRotateAd() {
        rotating = false;
    }

    public void restartRotateAd() {
        if (!destroyed) rotating = true;
    }

    public void nextAd() {
        if (!destroyed) {
            adIndex++;
            invalidate();
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void destroy() {
        destroyed = true;
        rotating = false;
        resumed = false;
    }
}
