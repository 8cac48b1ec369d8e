// Stand-in for Google User Messaging Platform (com.google.android.ump): a plain replacement so the app's code runs; not the real SDK.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One consent state per process. A consent info update succeeds later and from then on ads may be requested;
 * no consent form is required, so loadAndShowConsentFormIfRequired reports "dismissed" (null error) later.
 */
public final class UserMessagingPlatform {
    private static final Info INFO = new Info();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return INFO;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static final class Info implements ConsentInformation {
        private volatile boolean updated;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             final OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updated = true;
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }

        @Override
        public boolean canRequestAds() {
            return updated;
        }
    }
}
