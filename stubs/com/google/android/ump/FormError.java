/* Stand-in for the User Messaging Platform's FormError (a consent service: a plain stand-in). */
package com.google.android.ump;

/**
 * Has no error code and no getters, unlike the real FormError.
 */
public final class FormError {
    private final String message;

    public FormError(String message) {
        this.message = message;
    }
}
