// Stand-in for the unserved Google Mobile Ads SDK (only the members this app calls); no ad ever fills.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
