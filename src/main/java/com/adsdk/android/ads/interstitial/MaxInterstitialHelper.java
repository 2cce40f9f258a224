/*
 * Loads and shows AppLovin MAX interstitials through one MaxInterstitialAd, created and wired on
 * the first load after construction or destroyAd. That first load attaches a listener that
 * forwards MAX events to the internal listener, retries failed loads with capped exponential
 * backoff and reloads after display failures; it also sets a revenue listener and test mode, and
 * may fetch an Amazon bid whose response or error is passed to MAX as a local extra before
 * loading. Later loads just call loadAd on the existing object. Extra parameters are kept in the
 * superclass map and replayed onto each newly created ad.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.os.Handler;

import androidx.core.os.HandlerCompat;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.ApsHelper;
import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.admob.AppNameProvider;
import com.adsdk.admob.OpenWrapConfig;
import com.adsdk.admob.ThreadManager;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MaxInterstitialHelper extends OxInterstitialAdHelper {

    /**
     * Created lazily in loadAdInternal and destroyed in destroyAd; retry, bid and delayed-show
     * paths null-check it because destroyAd can run while they are pending.
     */
    public MaxInterstitialAd interstitialAd;
    // Last loaded ad, used to report details on show failures
    public MaxAd loadedAd;
    /**
     * True until the first load wires the ad; destroyAd sets it back so the next load builds a new
     * ad with a new listener.
     */
    public boolean needsInit = true;

    // Retry counter for failed loads
    public int loadRetryCount = 0;

    public MaxInterstitialHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        needsInit = true;
        interstitialAd = null;

        // 清理 Handler 中待執行的 postDelayed callbacks
        ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);

        loadedAd = null;

        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Ready needs our object, MAX's own isReady and a live network.
        return interstitialAd != null && interstitialAd.isReady() &&
                AppNameProvider.isNetworkAvailable(mActivity);
    }

    @Override
    public void loadAdInternal(String placement) {
        super.loadAdInternal(placement);

        // Cleared on every load, so a show failure reported before the next onAdLoaded carries no
        // ad details.
        loadedAd = null;

        if (needsInit) {
            needsInit = false;

            if (interstitialAd == null) {
                interstitialAd = new MaxInterstitialAd(mAdUnitId, mActivity);
                // Apply stored extra parameters to the new ad
                applyExtraParameters(interstitialAd);
            }
            
            // The listener is attached only on the first load and reads the helper's current
            // fields (mLoadPlacement, mShowPlacement, timestamps) when each event fires, not
            // values captured at load time.
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    loadedAd = ad;
                    loadRetryCount = 0;

                    if (mInternalAdListener != null) {
                        // A missing waterfall is reported as null name and -1 for response count
                        // and latency, distinct from a waterfall with zero responses.
                        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int waterfallResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        long loadTime = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

                        mInternalAdListener.onAdLoaded(mAdUnitId, mLoadPlacement, getDuration(mRequestTimestamp), null,
                                ad.getNetworkName(),
                                waterfallName, waterfallResponseCount, loadTime,
                                ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int waterfallResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        long loadTime = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

                        mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null,
                                ad.getNetworkName(),
                                waterfallName, waterfallResponseCount, loadTime, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();

                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int waterfallResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                        long loadTime = waterfallInfo != null ? waterfallInfo.getLatencyMillis() : -1;

                        // Close duration is measured from the showing timestamp.
                        mInternalAdListener.onAdClosed(mAdUnitId, mShowPlacement, null,
                                ad.getNetworkName(),
                                waterfallName, waterfallResponseCount, loadTime, ad.getCreativeId(), ad.getRevenue(),getDuration(mShowingTimestamp));
                    }
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if (mInternalAdListener != null) {
                        // Reports the ad unit id MAX passes in, not mAdUnitId.
                        mInternalAdListener.onAdFailed(adUnitId, error.getMessage(), mLoadPlacement, getDuration(mRequestTimestamp));
                    }

                    if (mReload) {
                        mIsReloadingInLoadFailed = true;
                        loadRetryCount++;

                        // Unlike the AdMob helper, retries never stop: the exponent is capped at
                        // 6, so failures 1 to 5 wait 2, 4, 8, 16 and 32 s and every later one
                        // waits 64 s. The count resets only on a successful load.
                        long delayMs = TimeUnit.SECONDS.toMillis((long)Math.pow(2, Math.min(6, loadRetryCount)));
                        // Tagged with this helper so removeCallbacksAndMessages(this) in destroyAd
                        // cancels it.
                        HandlerCompat.postDelayed(ThreadManager.getInstance().getMainHandler(), () -> {
                            reloadAd(mLoadPlacement);
                        }, MaxInterstitialHelper.this, delayMs);
                    }
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int waterfallResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

                        mInternalAdListener.onAdShowFailed(ad.getAdUnitId(), error.getMessage(), mShowPlacement, null,
                                ad.getNetworkName(), waterfallName, waterfallResponseCount,
                                ad.getCreativeId(), getDuration(mRequestTimestamp));
                    }

                    if (mReload) {
                        mIsReloadingInDisplayFailed = true;
                        // A display failure reloads at once, with no backoff and no change to
                        // loadRetryCount.
                        reloadAd(mLoadPlacement);
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    if (mInternalAdListener != null) {
                        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                        String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                        int waterfallResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

                        mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, null,
                                ad.getNetworkName(),
                                waterfallName, waterfallResponseCount, ad.getCreativeId(), ad.getRevenue());
                    }
                }

                // Calls loadAd directly rather than loadAdInternal, so loadedAd is not cleared and
                // no Amazon bid is requested; the superclass bookkeeping runs after loadAd. Does
                // nothing once destroyAd has cleared the ad.
                private void reloadAd(String placement) {
                    if (interstitialAd != null) {
                        interstitialAd.loadAd();

                        MaxInterstitialHelper.super.loadAdInternal(placement);
                    }
                }
            });
            
            // Set revenue listener for tracking
            interstitialAd.setRevenueListener(this::trackRevenue);

            // Test mode follows the SDK's debug flag.
            OpenWrapConfig.applyInterstitialTestMode(interstitialAd, OxAdSdkManager.getInstance().isDebugEnabled());
            
            // When an Amazon slot resolves, loadAd waits for the bid result; success and failure
            // both end in loadAd, so the bid only delays loading. Later loads and retries skip the
            // bid.
            if (ApsHelper.resolveInterstitialSlot(mActivity)) {
                ApsHelper.loadInterstitialAd(OxAdSdkManager.getInstance().getContext(), new ApsHelper.AdLoadListener() {
                    @Override
                    public void onSuccess(DTBAdResponse response) {
                        // The null check covers destroyAd running before the bid returns.
                        if (interstitialAd != null) {
                            interstitialAd.setLocalExtraParameter("amazon_ad_response", response);
                            interstitialAd.loadAd();
                        }
                    }

                    @Override
                    public void onFailure(AdError error) {
                        if (interstitialAd != null) {
                            // A null error loads without the error extra.
                            if (error != null) {
                                interstitialAd.setLocalExtraParameter("amazon_ad_error", error);
                            }
                            interstitialAd.loadAd();
                        }
                    }
                });
            } else {
                interstitialAd.loadAd();
            }
        } else {
            if (interstitialAd != null) {
                interstitialAd.loadAd();
            }
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applied at once when the ad exists and also stored, so an ad created later gets it
        // through applyExtraParameters.
        if (interstitialAd != null) {
            interstitialAd.setExtraParameter(key, value);
        }

        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // Offline reports both a client show call and a show failure; not-ready only records the
        // client call; the memory limit reports a memory event and a failure.
        if (!AppNameProvider.isNetworkAvailable(mActivity)) {
            clientInvokingShowAd(placement, "Network unavailable");
            reportFailure(placement, "Network unavailable");
            return;
        }

        if (!isReady()) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        
        // Memory limit check
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            AdEventReporter.reportMemoryLimited("interstitial", mAdUnitId, placement);
            reportFailure(placement, "Memory limit reached");
            return;
        }

        // Record what the client is trying to show
        clientInvokingShowAd(placement, null);

        // Superclass show bookkeeping runs before the ad is displayed.
        super.showAd(placement);

        // 延遲 100ms 後再 show
        new Handler().postDelayed(() -> {
            // The null check covers destroyAd during the 100 ms delay; readiness is not checked
            // again here.
            if (interstitialAd != null) {
                showLoadedAd(placement);
            }
        }, 100);
    }

    private void showLoadedAd(String placement) {
        // The placement is passed through to MAX with the show call.
        interstitialAd.showAd(placement, mActivity);
    }

    private void trackRevenue(MaxAd ad) {
        // Revenue uses the show placement current when the event fires.
        AdRevenueTracker.trackMaxRevenue(ad, mShowPlacement);
    }

    public final void reportFailure(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            // With no loaded ad, before the first load completes or right after loadAdInternal
            // cleared it, network, waterfall and creative are null and the response count is -1.
            if (loadedAd == null) {
                mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null,
                        null, null, -1,
                        null,
                        getDuration(mRequestTimestamp));
            } else {
                MaxAdWaterfallInfo waterfallInfo = loadedAd.getWaterfall();

                String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                int waterfallResponseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;

                mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null,
                        loadedAd.getNetworkName(),
                        waterfallName, waterfallResponseCount,
                        loadedAd.getCreativeId(),
                        getDuration(mRequestTimestamp));
            }
        }
    }

    /**
     * Copies every stored pair onto the given ad; loadAdInternal calls it right after creating a
     * new ad, since setExtraParametersForMax already updates an existing one.
     */
    public void applyExtraParameters(MaxInterstitialAd interstitialAd) {
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            interstitialAd.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }
}
