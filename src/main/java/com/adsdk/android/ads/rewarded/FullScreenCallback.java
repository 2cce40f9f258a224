/*
 * Relays the full-screen events of one loaded RewardedAd to the helper's internal listener. It
 * reaches the helper through the AdLoadCallback that created it. The adapter class name comes from
 * the ad captured at construction, because helper.rewardedAd is cleared on dismissal. Dismissal
 * releases the ad, and a show failure can start a reload with the original load placement.
 */
package com.adsdk.android.ads.rewarded;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class FullScreenCallback extends FullScreenContentCallback {
    private final RewardedAd ad;
    private final AdLoadCallback loadCallback;

    public FullScreenCallback(AdLoadCallback loadCallback, RewardedAd ad) {
        this.loadCallback = loadCallback;
        this.ad = ad;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        if (loadCallback.adHelper.mInternalAdListener != null) {
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
            loadCallback.adHelper.mInternalAdListener.onAdClicked(loadCallback.adHelper.adUnitId(), 
                loadCallback.adHelper.showPlacement(), null, adapterClassName, null, 0, null, 0);
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Cleared before reporting, so isReady is already false when the client's onAdClosed runs.
        loadCallback.adHelper.rewardedAd = null;
        if (loadCallback.adHelper.mInternalAdListener != null) {
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
            
            // The showing duration runs from mShowingTimestamp, which the base listener sets on
            // impression.
            loadCallback.adHelper.mInternalAdListener.onAdClosed(loadCallback.adHelper.adUnitId(), loadCallback.adHelper.showPlacement(), null,
                adapterClassName, null, 0, 0, null, 0, loadCallback.adHelper.durationSince(loadCallback.adHelper.showingTimestamp()));
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        if (loadCallback.adHelper.mInternalAdListener != null) {
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
            
            loadCallback.adHelper.mInternalAdListener.onAdShowFailed(loadCallback.adHelper.adUnitId(), adError.getMessage(),
                    loadCallback.adHelper.showPlacement(), null,adapterClassName, null, 0, null, loadCallback.adHelper.durationSince(loadCallback.adHelper.requestTimestamp()));

        }
        if (loadCallback.adHelper.mReload) {
            // Set after reporting, so this failure reaches the client. The client's
            // onAdDisplayFailed stays suppressed for later show failures until loadAd clears the
            // flag.
            loadCallback.adHelper.mIsReloadingInDisplayFailed = true;
            // Calls loadAdInternal directly rather than loadAd, so the reload flags are not reset.
            loadCallback.adHelper.loadAdInternal(loadCallback.loadPlacement);
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        if (loadCallback.adHelper.mInternalAdListener != null) {
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
            // Showing full-screen content counts as the impression; the base listener uses it to
            // stop the display check.
            loadCallback.adHelper.mInternalAdListener.onAdImpression(loadCallback.adHelper.adUnitId(), loadCallback.adHelper.showPlacement(),
                    null, adapterClassName, null, 0, 0, null, 0);
        }
    }

}
