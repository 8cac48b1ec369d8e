// Stand-in for Adfurikun movie SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieInterListener {
    void onPrepareSuccess();

    void onPrepareFailure(AdfurikunMovieError error);

    void onStartPlaying(MovieInterData data);

    void onFinishedPlaying(MovieInterData data);

    void onFailedPlaying(MovieInterData data);

    void onAdClose(MovieInterData data);
}
