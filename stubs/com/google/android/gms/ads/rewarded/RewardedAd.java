/*
 * Stand-in for Google Mobile Ads' RewardedAd (an ad service: a plain stand-in): a user who watches
 * it to its end earns the reward (see FullScreenAd).
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {
    private OnUserEarnedRewardListener rewardListener;

    private RewardedAd() {}

    public static void load(Context context, String unit, AdRequest request, RewardedAdLoadCallback callback) {
        load(unit, RewardedAd::new, callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    /**
     * Empty here, where the real ad sends these options' data with its server-side reward
     * callback.
     */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {}

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        rewardListener = listener;
        present(activity);
    }

    @Override
    protected void onWatched() {
        rewardListener.onUserEarnedReward(new RewardItem() {});
    }
}
