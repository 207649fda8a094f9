/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service: a plain stand-in): the request that a
 * load takes, and the error codes of a failed load. Its extras go to an ad network, which no load
 * here reads.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {}

    public static final class Builder {
        /**
         * Ignores both arguments, where the real builder keeps the extras for that network's
         * adapter.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
