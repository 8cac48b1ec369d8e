// Stand-in for Adfurikun movie SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

public interface AdfurikunMovieRewardListener {
    void onPrepareSuccess();

    void onPrepareFailure(AdfurikunMovieError error);

    void onStartPlaying(MovieRewardData data);

    void onFinishedPlaying(MovieRewardData data);

    void onFailedPlaying(MovieRewardData data);

    void onAdClose(MovieRewardData data);
}
