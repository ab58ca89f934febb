// Plain stand-in for the (not served) User Messaging Platform SDK interface ConsentForm.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed normally or none was needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
