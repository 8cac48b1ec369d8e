// Stand-in for Adfurikun movie SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * load() reports onPrepareSuccess later. play() uses up the prepared movie and reports onStartPlaying,
 * then later onFinishedPlaying and onAdClose. Nothing is reported after onDestroy.
 */
public final class AdfurikunMovieInter {
    private final String appId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdfurikunMovieInterListener listener;
    private boolean prepared;
    private boolean destroyed;

    public AdfurikunMovieInter(String appId, Activity activity) {
        this.appId = appId;
    }

    public void setAdfurikunMovieInterListener(AdfurikunMovieInterListener listener) {
        this.listener = listener;
    }

    public void load() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                prepared = true;
                if (listener != null) listener.onPrepareSuccess();
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void play() {
        if (!prepared || destroyed) return;
        prepared = false;
        final MovieInterData data = new MovieInterData();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) return;
                listener.onStartPlaying(data);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed || listener == null) return;
                        listener.onFinishedPlaying(data);
                        listener.onAdClose(data);
                    }
                });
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
