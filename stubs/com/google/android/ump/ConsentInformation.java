/*
 * Stand-in for the User Messaging Platform's ConsentInformation (a consent service: a plain
 * stand-in): the app's consent state, as in a region that asks for consent. Once updated, consent is
 * required and privacy options are REQUIRED; ads may be requested once the user has chosen.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the real ConsentInformation, which is an interface, this is a final class whose state is
 * two flags, and the request parameters and the user's region never change its answers.
 */
public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private volatile boolean updated;
    private volatile boolean chosen;

    ConsentInformation() {}

    /** Succeeds with an activity and fails without one, asynchronously on the main thread. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        post(() -> {
            if (activity == null) {
                failure.onConsentInfoUpdateFailure(new FormError("No activity"));
                return;
            }
            updated = true;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return chosen;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }

    boolean isUpdated() {
        return updated;
    }

    /** Records the user's choice made in a form. */
    void choose() {
        chosen = true;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
