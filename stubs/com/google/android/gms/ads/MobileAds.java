/*
 * Stand-in for Google Mobile Ads' MobileAds (an ad service: a plain stand-in): initialization
 * completes asynchronously on the main thread, as the SDK's does.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    /**
     * Ignores the context and calls only the listener, once, later.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        FullScreenAd.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
