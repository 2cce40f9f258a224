/*
 * Takes the result of one rewarded ad load for an AdMobRewardedAdHelper and writes it back into
 * that helper's shared fields. On success it stores the ad, clears the retry counter and attaches
 * the full-screen and paid-event callbacks. On failure it clears the ad, reports the error and,
 * when reloading is on, schedules another loadAdInternal on the main handler with exponential
 * backoff. The helper itself is the handler token, so the helper can cancel all pending retries at
 * once.
 */
package com.adsdk.android.ads.rewarded;

import androidx.core.os.HandlerCompat;

import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.admob.ThreadManager;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.TimeUnit;

public class AdLoadCallback extends RewardedAdLoadCallback {
    final AdMobRewardedAdHelper adHelper;
    /**
     * Kept so that retries, and reloads started by FullScreenCallback, reuse the placement of the
     * request that created this callback.
     */
    final String loadPlacement;
    public AdLoadCallback(AdMobRewardedAdHelper adHelper, String loadPlacement) {
        this.adHelper = adHelper;
        this.loadPlacement = loadPlacement;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Clearing the ad makes isReady false until a later load succeeds.
        adHelper.rewardedAd = null;
        if (adHelper.mInternalAdListener != null) {
            adHelper.mInternalAdListener.onAdFailed(adHelper.adUnitId(), loadAdError.getMessage(),loadPlacement,
             adHelper.durationSince(adHelper.requestTimestamp()));
        }
        if (adHelper.mReload) {
            // The flag is set after the failure is reported. The first failure of a chain still
            // reaches the client listener, and later retry failures are suppressed until loadAd
            // clears the flag.
            adHelper.mIsReloadingInLoadFailed = true;
            adHelper.retryCount = adHelper.retryCount + 1;
            // The counter is raised before this check, so the seventh consecutive failure
            // schedules nothing more. Only a successful load or a network reconnect resets it.
            if (adHelper.retryCount > 6) {
                return;
            }

            // The delay is 2^retryCount seconds: 2 s after the first failure, 4 s after the
            // second, and so on up to 64 s after the sixth.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, adHelper.retryCount));
            // Posting with the helper as token lets destroyAd and onNetworkChanged remove the
            // pending retry with removeCallbacksAndMessages(helper).
            HandlerCompat.postDelayed(ThreadManager.getInstance().getMainHandler(), () -> retryLoad(loadPlacement), adHelper, delayMillis);
        }
    }

    private void retryLoad(String loadPlacement) {
        // Going through loadAdInternal reapplies the null-activity check and the move to the UI
        // thread.
        adHelper.loadAdInternal(loadPlacement);
    }

    @Override
    public void onAdLoaded(RewardedAd ad) {
        adHelper.rewardedAd = ad;
        adHelper.retryCount = 0;
        // Passing this callback gives FullScreenCallback access to the helper and to the original
        // load placement.
        adHelper.rewardedAd.setFullScreenContentCallback(new FullScreenCallback(this, ad));
        adHelper.rewardedAd.setOnPaidEventListener(adValue -> onPaidEvent(ad, adValue));
        if (adHelper.mInternalAdListener != null) {
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();

            // Only the mediation adapter class name is known here; it fills the networkName slot,
            // and the other metadata is passed as null or 0.
            adHelper.mInternalAdListener.onAdLoaded(adHelper.adUnitId(), loadPlacement,
             adHelper.durationSince(adHelper.requestTimestamp()),null, adapterClassName, null, 0, 0, null, 0);
        }
    }

    /**
     * Revenue is attributed to the helper's current show placement, not to the load placement.
     */
    private void onPaidEvent(RewardedAd ad, AdValue adValue) {
        // This would be called when the ad generates revenue
        String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
        AdRevenueTracker.trackAdMobRevenue(adHelper.adUnitId(), "rewarded", adapterClassName,
                adValue, adHelper.showPlacement());
    }

}
