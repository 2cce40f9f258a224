package com.adsdk.admob;

import com.adsdk.android.ads.rewarded.AdReward;

/**
 * Rewarded listener adapter implementation.
 */
public abstract class RewardedAdListenerAdapter implements AdEventListener {

    public void onAdCompleted() {
    }

    public void onAdClosed() {
    }

    /**
     * @see AdEventListener#onAdOpened()
     */
    @Override
    public void onAdOpened() {
        AdListenerHelper.notifyAdOpened(this);
    }

    /**
     * Notify returned reward to user.
     *
     * @param reward Reward.
     */
    public abstract void onRewardEarned(final AdReward reward,
                                        final String adPlatform,
                                        final String networkName,
                                        final String adformat,
                                        final String adUnitIdentifier,
                                        final int placement,
                                        final String creativeId,
                                        final double revenue);


}
