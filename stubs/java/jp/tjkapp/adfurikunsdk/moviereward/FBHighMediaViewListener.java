// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

import com.facebook.ads.MediaView;

/** MediaView events FBHighNativeAd forwards. */
public interface FBHighMediaViewListener {
    void onVolumeChange(MediaView mediaView, float volume);

    void onPause(MediaView mediaView);

    void onPlay(MediaView mediaView);

    void onComplete(MediaView mediaView);

    void onEnterFullscreen(MediaView mediaView);

    void onExitFullscreen(MediaView mediaView);

    void onFullscreenBackground(MediaView mediaView);

    void onFullscreenForeground(MediaView mediaView);
}
