// Stand-in for Google's User Messaging Platform (UMP): consent is never required here, so the
// consent information always updates successfully and no form is ever shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private static ConsentInformation consentInformation;

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (consentInformation == null)
            consentInformation = new ConsentInformation();
        return consentInformation;
    }

    /** No form is required, so the listener is told at once that it was dismissed with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
