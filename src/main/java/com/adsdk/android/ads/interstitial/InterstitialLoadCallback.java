/*
 * Handles the result of one AdMob interstitial load for a fixed placement. Success stores the ad
 * in the helper, resets the retry count, installs full-screen and paid-event listeners and reports
 * the load. Failure clears the ad, reports it and, when reloading is on, schedules a retry on the
 * main handler with exponential backoff, tagged with the helper so destroyAd and connectivity
 * changes can cancel it.
 */
package com.adsdk.android.ads.interstitial;

import androidx.core.os.HandlerCompat;

import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.admob.ThreadManager;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.TimeUnit;

public class InterstitialLoadCallback extends InterstitialAdLoadCallback {

    public final AdMobInterstitialHelper helper;
    public final String placement;

    public InterstitialLoadCallback(AdMobInterstitialHelper helper, String placement) {
        super();
        this.helper = helper;
        this.placement = placement;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        // Clears any earlier ad, so a failed reload also makes isReady false.
        helper.interstitialAd = null;
        
        if (helper.mInternalAdListener != null) {
            helper.mInternalAdListener.onAdFailed(helper.adUnitId(), loadAdError.getMessage(), placement,
                    helper.getDuration(helper.requestTimestamp()));
        }

        if (helper.mReload) {
            helper.mIsReloadingInLoadFailed = true;
            helper.loadRetryCount++;
            
            // Retries stop after six failures: the delay is 2^count seconds, so counts 1 to 6 wait
            // 2, 4, 8, 16, 32 and 64 s, and a seventh failure schedules nothing. The count then
            // stays above 6 until a load succeeds or the connectivity handler resets it.
            if (helper.loadRetryCount <= 6) {
                long delayMs = TimeUnit.SECONDS.toMillis((long)Math.pow(2, helper.loadRetryCount));
                // The helper as token lets removeCallbacksAndMessages(helper) in destroyAd and
                // onConnectivityChanged drop this retry.
                HandlerCompat.postDelayed(ThreadManager.getInstance().getMainHandler(), () -> {
                    reloadAd(placement);
                }, helper, delayMs);
            }
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        super.onAdLoaded(ad);
        helper.loadRetryCount = 0;
        
        helper.interstitialAd = ad;
        // The full-screen callback keeps this ad, so its reports stay tied to it even after the
        // helper's field changes.
        helper.interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(this, ad));

        // Revenue is attributed to the helper's show placement at the moment the paid event fires,
        // not to the load placement.
        helper.interstitialAd.setOnPaidEventListener(adValue -> onPaidEvent(ad, adValue));

        if (helper.mInternalAdListener != null) {
            String mediationAdapterName = ad.getResponseInfo().getMediationAdapterClassName();
            helper.mInternalAdListener.onAdLoaded(helper.adUnitId(), placement, helper.getDuration(helper.requestTimestamp()), null,
                    mediationAdapterName,
                    null,0,0,
                    null, 0);
        }
    }

    private void onPaidEvent(InterstitialAd ad, AdValue adValue) {
        String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();

        AdRevenueTracker.trackAdMobRevenue(helper.adUnitId(), "interstitial", adapterClassName,
                adValue, helper.showPlacement());
    }

    private void reloadAd(String placement) {
        // Goes through the public entry so the retry runs on the UI thread and repeats the
        // superclass bookkeeping before the new request.
        helper.loadAdInternal(placement);
    }
}
