/*
 * Stand-in for the User Messaging Platform's entry point (a consent service: a plain stand-in):
 * the app's one ConsentInformation, and the consent and privacy options forms. A shown form
 * records the user's choice and closes, asynchronously on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public final class UserMessagingPlatform {
    private static final Map<Context, ConsentInformation> apps = new WeakHashMap<>();

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        return apps.computeIfAbsent(context.getApplicationContext(), app -> new ConsentInformation());
    }

    /** Shows the consent form when consent is required and not yet given. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(activity, listener, "Consent information is not updated");
    }

    /** Shows the privacy options form when it is required. */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(activity, listener, "Privacy options are not required");
    }

    /** Both forms need updated consent information; the form records the user's choice. */
    private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener,
            String refusal) {
        // No form appears: once consent information is updated, either call counts as the user's
        // choice at once and reports null.
        ConsentInformation.post(() -> {
            ConsentInformation consent = activity == null ? null : getConsentInformation(activity);
            if (consent == null || !consent.isUpdated()) {
                listener.onConsentFormDismissed(new FormError(refusal));
                return;
            }
            consent.choose();
            listener.onConsentFormDismissed(null);
        });
    }
}
