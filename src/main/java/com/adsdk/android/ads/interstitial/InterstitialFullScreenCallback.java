/*
 * Relays full-screen events of one loaded AdMob interstitial to the helper's internal listener,
 * reaching the helper through the InterstitialLoadCallback that created it. It keeps its own
 * reference to its ad, so dismissal, show and failure reports read that ad's response info even
 * after the helper's field is cleared or replaced. Dismissal clears the helper's ad, and a failed
 * show starts a new load when reloading is enabled.
 */
package com.adsdk.android.ads.interstitial;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class InterstitialFullScreenCallback extends FullScreenContentCallback {

    public final InterstitialLoadCallback loadCallback;
    /**
     * Fixed at construction; dismissal clears helper.interstitialAd, so the reports below read
     * adapter names from this reference instead.
     */
    public final InterstitialAd loadedAd;

    public InterstitialFullScreenCallback(InterstitialLoadCallback loadCallback, InterstitialAd ad) {
        super();
        this.loadCallback = loadCallback;
        this.loadedAd = ad;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        
        if (loadCallback.helper.mInternalAdListener != null) {
            // Unlike the other events, clicks read the helper's current ad with null checks, so
            // the adapter name is null if that field was already cleared.
            String adapterClassName = loadCallback.helper.interstitialAd == null ? null : loadCallback.helper.interstitialAd.getResponseInfo() == null ? null : loadCallback.helper.interstitialAd.getResponseInfo().getMediationAdapterClassName();
            loadCallback.helper.mInternalAdListener.onAdClicked(loadCallback.helper.adUnitId(), loadCallback.helper.showPlacement(), null,
                    adapterClassName,
                    null, 0,
                    null, 0);
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent();
        
        // Cleared before reporting so isReady turns false at once; the report below uses loadedAd
        // instead of this field.
        loadCallback.helper.interstitialAd = null;

        if (loadCallback.helper.mInternalAdListener != null) {
            String adapterClassName = loadedAd.getResponseInfo().getMediationAdapterClassName();
            // Close duration is measured from the showing timestamp, not the request timestamp
            // used for show failures.
            loadCallback.helper.mInternalAdListener.onAdClosed(loadCallback.helper.adUnitId(), loadCallback.helper.showPlacement(), null,
                    adapterClassName,
                    null, 0,
                    0, null,
                    0, loadCallback.helper.getDuration(loadCallback.helper.showingTimestamp()));
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        if (loadCallback.helper.mInternalAdListener != null) {
            String adapterClassName = loadedAd.getResponseInfo().getMediationAdapterClassName();
            loadCallback.helper.mInternalAdListener.onAdShowFailed(loadCallback.helper.adUnitId(), adError.getMessage(), loadCallback.helper.showPlacement(), null,
                    adapterClassName,
                    null, 0,
                    null,
                    loadCallback.helper.getDuration(loadCallback.helper.requestTimestamp()));
        }

        // A failed show leaves helper.interstitialAd set; with reload on, the flag is raised and
        // loadAdInternal requests a replacement for the placement this ad was loaded for, on the
        // UI thread.
        if (loadCallback.helper.mReload) {
            loadCallback.helper.mIsReloadingInDisplayFailed = true;
            loadCallback.helper.loadAdInternal(loadCallback.placement);
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        if (loadCallback.helper.mInternalAdListener != null) {
            String adapterClassName = loadedAd.getResponseInfo().getMediationAdapterClassName();
            // The showed event is reported to the listener as an impression.
            loadCallback.helper.mInternalAdListener.onAdImpression(loadCallback.helper.adUnitId(), loadCallback.helper.showPlacement(), null,
                    adapterClassName,
                    null, 0,
                    0, null,
                    0);
        }
    }
}
