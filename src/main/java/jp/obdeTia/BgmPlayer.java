/*
 * Loops one raw audio resource at a time, looked up by name when play() runs. Each play() first
 * releases any track already held, so pause, resume, stop and isPlaying all act on the single live
 * MediaPlayer or do nothing when none is held.
 */
package jp.obdeTia;

import android.content.Context;
import android.media.MediaPlayer;

import common.Logger;

/**
 * Background music: one raw resource at a time, looped.
 */
public class BgmPlayer {
    private Context context;
    private MediaPlayer player;

    public BgmPlayer(Context context) {
        this.context = context;
    }

    public void play(String name) {
        stop();
        // getIdentifier gives 0 when no raw resource has that name, and play then returns with
        // nothing playing, since stop() has already run.
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        Logger.debug("playBgm", name, resId);
        if (resId == 0) {
            return;
        }
        // MediaPlayer.create returns null when the track can't be prepared, so player can stay
        // null here.
        player = MediaPlayer.create(context, resId);
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    // MediaPlayer.create prepares the track before it returns
    public boolean isLoading() {
        return false;
    }
}
