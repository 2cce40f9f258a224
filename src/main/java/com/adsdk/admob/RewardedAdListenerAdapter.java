/*
 * Base listener for rewarded ads. It gives empty started and completed hooks and routes onAdOpened
 * to AdListenerHelper. onRewardEarned stays abstract, so each subclass must handle the reward
 * together with its ad unit, network, revenue and other details.
 */
package com.adsdk.admob;

import com.adsdk.android.ads.rewarded.AdReward;

/**
 * Rewarded listener adapter implementation.
 */
public abstract class RewardedAdListenerAdapter implements AdEventListener {

    public void onRewardedVideoStarted() {
    }

    public void onRewardedVideoCompleted() {
    }

    /**
     * @see AdEventListener#onAdOpened()
     */
    @Override
    public void onAdOpened() {
        // AdListenerHelper.notifyAdOpened has an empty body, so a subclass that needs this event
        // must override onAdOpened.
        AdListenerHelper.notifyAdOpened(this);
    }

    /**
     * Notify returned reward to user.
     *
     * @param reward Reward.
     */
    public abstract void onRewardEarned(final AdReward reward,
                                        final String adUnitId,
                                        final String placement,
                                        final String networkName,
                                        final String waterfallName,
                                        final int responseCount,
                                        final String creativeId,
                                        final double revenue);


}
