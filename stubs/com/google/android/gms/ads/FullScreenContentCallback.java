/* Stand-in for Google Mobile Ads' FullScreenContentCallback (an ad service: a plain stand-in). */
package com.google.android.gms.ads;

/**
 * Lacks onAdClicked, which the real callback has.
 */
public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdImpression() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
