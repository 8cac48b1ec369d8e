// Stand-in for Google Mobile Ads (com.google.android.gms.ads): a plain replacement so the app's code runs; not the real SDK.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();

    private AdSize() {
    }
}
