// Stand-in for Facebook Audience Network (com.facebook.ads): a plain replacement so the app's code runs; not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.widget.ImageView;

/** Shows the native ad's icon once the view is registered with NativeAd.registerViewForInteraction. */
public class AdIconView extends ImageView {
    public AdIconView(Context context) {
        super(context);
    }
}
