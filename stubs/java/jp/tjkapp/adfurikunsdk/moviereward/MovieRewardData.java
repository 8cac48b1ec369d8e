// Stand-in for Adfurikun movie SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

public final class MovieRewardData {
    private final String adnetworkName;

    MovieRewardData(String adnetworkName) {
        this.adnetworkName = adnetworkName;
    }

    public String getAdnetworkName() {
        return adnetworkName;
    }
}
