/* Stand-in for Google Mobile Ads' RewardItem (an ad service, not served here): a granted reward. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
