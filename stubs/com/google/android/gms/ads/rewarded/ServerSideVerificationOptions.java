/*
 * Stand-in for Google Mobile Ads' ServerSideVerificationOptions (an ad service: a plain stand-in):
 * its custom data goes to the app's reward server, which has no part here.
 */
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {
    private ServerSideVerificationOptions() {}

    public static final class Builder {
        /**
         * Ignores the data, which the real builder keeps for the reward callback.
         */
        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
