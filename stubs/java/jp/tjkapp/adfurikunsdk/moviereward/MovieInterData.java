// Stand-in for Adfurikun movie SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

public final class MovieInterData {
    MovieInterData() {
    }
}
