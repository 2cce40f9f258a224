/*
 * Client callback base for rewarded ads; the reward and video hooks are empty, so clients override
 * only what they need.
 */
package com.adsdk.android.ads.rewarded;

import com.adsdk.admob.AdEventAdapter;

public abstract class RewardedAdListener extends AdEventAdapter {
    public void onUserRewarded(AdReward reward) {
    }

    public void onRewardedVideoCompleted() {

    }

    public void onRewardedVideoStarted() {

    }
}
