/*
 * A View that sends an analytics event with its fixed category, action and label for each touch it
 * receives, and logs the same values.
 */
package jp.obdeTia;

import android.view.MotionEvent;
import android.view.View;

import common.Logger;

class PromoTouchView extends View {
    private AppContext app;
    private String category;
    private String action;
    private String label;

    public PromoTouchView(AppContext appContext, String category, String action, String label) {
        super(appContext.activity);
        this.app = appContext;
        this.category = category;
        this.action = action;
        this.label = label;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        AppContext.trackEvent(this.app.activity, "UA-00000000-0", this.category, this.action, this.label);
        Logger.event("touchView touch", this.category, this.action, this.label);
        // Returning false leaves the touch unconsumed, so Android sends this view no later events
        // of the gesture and only the first is tracked.
        return false;
    }
}
