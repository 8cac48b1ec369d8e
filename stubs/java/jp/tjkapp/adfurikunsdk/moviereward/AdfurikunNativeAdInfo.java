// Stand-in for the Adfurikun SDK (jp.tjkapp.adfurikunsdk.moviereward): a plain replacement so the app's code runs; not the real SDK.
package jp.tjkapp.adfurikunsdk.moviereward;

/** What a worker reports with notifyLoadSuccess for a native ad. */
public class AdfurikunNativeAdInfo {
    private final String adNetworkKey;
    private final String slotId;
    private final FiveParts parts;

    /** owner: unused (callers pass null). */
    public AdfurikunNativeAdInfo(Object owner, String adNetworkKey, String slotId, FiveParts parts) {
        this.adNetworkKey = adNetworkKey;
        this.slotId = slotId;
        this.parts = parts;
    }

    public String getAdNetworkKey() {
        return adNetworkKey;
    }

    public String getSlotId() {
        return slotId;
    }

    public FiveParts getParts() {
        return parts;
    }
}
