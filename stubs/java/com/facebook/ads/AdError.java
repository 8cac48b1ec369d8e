// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

/** Why a load failed; passed to NativeAdListener.onError. */
public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
