package com.google.android.ump;

/** Stand-in for UMP's ConsentForm: only its dismissal callback, which gets null on success. */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
