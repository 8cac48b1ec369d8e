// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

/** Why a movie ad failed. */
public class AdfurikunMovieError {
    public enum MovieErrorType { PLAYER_ITEM_LOAD_FAILURE }

    private final MovieErrorType errorType;

    public AdfurikunMovieError(MovieErrorType errorType) {
        this.errorType = errorType;
    }

    public MovieErrorType getErrorType() {
        return errorType;
    }
}
