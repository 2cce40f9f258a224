// Stand-in for Google Mobile Ads' RewardedAd (the real SDK is not served here).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.StandInAd;

public class RewardedAd extends StandInAd {
    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        whenLoaded(() -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    // The blank ad's unit has no reward configured: one unit without a type.
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showAd(() -> listener.onUserEarnedReward(new RewardItem(1, "")));
    }
}
