// Stand-in for Tapjoy SDK (com.tapjoy): a plain replacement so the app's code runs; not the real SDK.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

/** requestContent() succeeds later: onRequestSuccess, then onContentReady. */
public final class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }
}
