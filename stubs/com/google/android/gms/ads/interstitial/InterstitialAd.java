/*
 * Stand-in for Google Mobile Ads' InterstitialAd (an ad service: a plain stand-in): shown until the
 * user closes it (see FullScreenAd).
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {}

    /**
     * Ignores the context and the request, so only the unit and the no-fill switch decide the
     * outcome.
     */
    public static void load(Context context, String unit, AdRequest request, InterstitialAdLoadCallback callback) {
        load(unit, InterstitialAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity) {
        present(activity);
    }
}
