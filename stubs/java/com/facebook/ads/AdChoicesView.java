// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

/** Shows the native ad's AdChoices icon. */
public class AdChoicesView extends ImageView {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        if (nativeAd != null) {
            setImageBitmap(nativeAd.getAdChoicesIcon());
        }
    }
}
