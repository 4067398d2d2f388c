// Stand-in for Google User Messaging Platform (UMP, not served here): offline; the consent status
// is kept in the app's default preferences and asked with a plain two-button form.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
