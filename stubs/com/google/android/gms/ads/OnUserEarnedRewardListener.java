/* Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (an ad service: a plain stand-in). */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
