// Stand-in for Google User Messaging Platform (com.google.android.ump): a plain replacement so the app's code runs; not the real SDK.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** error is null when the form closed normally (or no form was required). */
        void onConsentFormDismissed(FormError error);
    }
}
