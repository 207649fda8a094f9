/* Stand-in for the User Messaging Platform's ConsentForm (a consent service: a plain stand-in). */
package com.google.android.ump;

/**
 * Has no show method, so forms appear only through UserMessagingPlatform here.
 */
public final class ConsentForm {
    private ConsentForm() {}

    /** Gets null once the form was shown and closed with the user's choice, else the error. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
