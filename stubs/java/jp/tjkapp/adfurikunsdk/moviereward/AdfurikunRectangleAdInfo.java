// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

/** What a worker reports with notifyLoadSuccess for a rectangle ad. */
public class AdfurikunRectangleAdInfo extends AdfurikunNativeAdInfo {
    public AdfurikunRectangleAdInfo(Object owner, String adNetworkKey, String slotId, FiveParts parts) {
        super(owner, adNetworkKey, slotId, parts);
    }
}
