/*
 * Stand-in for Google Mobile Ads' ServerSideVerificationOptions (an ad service: a plain stand-in):
 * the custom data that a rewarded ad hands on with its reward.
 */
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {
    private final String customData;

    private ServerSideVerificationOptions(String customData) {
        this.customData = customData;
    }

    public static final class Builder {
        private String customData = "";

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(customData);
        }
    }
}
