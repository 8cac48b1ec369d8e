// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain replacement so the app's code runs; not the real SDK.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    /**
     * Message only; the real AdError also carries a numeric code and a domain.
     */
    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
