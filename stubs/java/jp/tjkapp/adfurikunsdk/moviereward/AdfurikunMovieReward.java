// Stand-in for Adfurikun movie SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** load() reports onPrepareSuccess later (nothing after onDestroy). The app never plays a reward movie. */
public final class AdfurikunMovieReward {
    private final String appId;
    private AdfurikunMovieRewardListener listener;
    private boolean prepared;
    private boolean destroyed;

    public AdfurikunMovieReward(String appId, Activity activity) {
        this.appId = appId;
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                prepared = true;
                if (listener != null) listener.onPrepareSuccess();
            }
        });
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
        prepared = false;
        listener = null;
    }
}
