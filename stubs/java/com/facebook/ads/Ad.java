// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

/** Any loaded ad (AdView, NativeAd); handed back in the listener callbacks. */
public interface Ad {
}
