/* Stand-in for Google Mobile Ads' RewardItem (an ad service: a plain stand-in): a granted reward. */
package com.google.android.gms.ads.rewarded;

/**
 * Empty here, where the real RewardItem gives getAmount and getType.
 */
public interface RewardItem {}
