/*
 * Plays short sound effects through one SoundPool of at most four streams. load finds a raw
 * resource by its name and maps the caller's own id to the pool's sound id; play looks that id up
 * again. pause, resume and release pass straight to the pool, so release must be the last call.
 */
package common;

import android.content.Context;
import android.content.res.Resources;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Sound effects: a raw resource is loaded by name into an id, then played by that id.
 */
public class EffectPlayer {
    private Context context;
    private SoundPool pool = new SoundPool.Builder().setMaxStreams(4).build();
    private SparseIntArray sounds = new SparseIntArray();

    public EffectPlayer(Context context) {
        this.context = context;
    }

    public void load(String name, int id) {
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        Logger.debug("loadEffect", name, id, resId);
        if (resId != Resources.ID_NULL) {
            sounds.put(id, pool.load(context, resId, 1));
        }
    }

    public void play(int id) {
        // SparseIntArray returns 0 for an unknown key, so an id that was never loaded, or whose
        // resource was not found, plays nothing.
        int sound = sounds.get(id);
        if (sound != 0) {
            pool.play(sound, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    public void pause() {
        pool.autoPause();
    }

    public void resume() {
        pool.autoResume();
    }

    public void release() {
        pool.release();
    }
}
