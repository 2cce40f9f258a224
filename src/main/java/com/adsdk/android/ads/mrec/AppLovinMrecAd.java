/*
 * Shows an AppLovin MAX medium-rectangle ad through the OxMrecAdHelper contract. Each load builds
 * a new MaxAdView and replays the stored extra parameters onto it. It then attaches a listener
 * that maps MAX callbacks, with waterfall details, onto mInternalAdListener, sizes the view to
 * 300x250 dp, and sets the placement and test mode. When an Amazon APS slot resolves, the MAX
 * request waits for the bid result and carries it as a local extra parameter; otherwise loadAdView
 * runs at once. The autoRefresh flag decides whether showAd restarts refresh, and pauseAutoRefresh
 * stops refresh.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.admob.ApsHelper;
import com.adsdk.admob.OpenWrapConfig;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Map;

public class AppLovinMrecAd extends OxMrecAdHelper {
    public MaxAdView maxAdView;
    /**
     * Kept across loads and shows: showAd and loadAdView read it, so a stop stays in force for
     * views created by later loads.
     */
    public boolean autoRefresh = true;
    /**
     * Cleared at the start of each load and on load failure, and set only in onAdLoaded.
     */
    public volatile boolean ready;

    public AppLovinMrecAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void hideAd() {
        if (maxAdView == null) {
            return;
        }
        maxAdView.setVisibility(View.GONE);
        // Hiding also stops auto refresh through pauseAutoRefresh, which asks for the pause to
        // take effect immediately.
        pauseAutoRefresh();
    }


    @Override
    public void loadAdInternal(String loadPlacement) {
        super.loadAdInternal(loadPlacement);
        ready = false;

        // The old view is destroyed because every load replaces it with a new MaxAdView.
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        maxAdView = new MaxAdView(mAdUnitId, MaxAdFormat.MREC, mActivity);

        // Parameters stored through setExtraParametersForMax before this view existed are replayed
        // here, so every new view gets them.
        applyExtraParameters(maxAdView);

        maxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoadFailed(final String adUnitId, final MaxError error) {
                ready = false;
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdFailed(adUnitId,
                            error.getMessage(),
                            loadPlacement,
                            getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onAdLoaded(final MaxAd ad) {
                ready = true;
                if (mInternalAdListener != null) {
                    // With no waterfall info, the name is null and the count and latency are -1,
                    // which keeps "unknown" apart from real values; for example, a waterfall with
                    // three network responses gives responseCount 3.
                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                    int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    long latency = (waterfallInfo != null) ? waterfallInfo.getLatencyMillis() : -1;

                    mInternalAdListener.onAdLoaded(mAdUnitId,
                            loadPlacement,
                            getDuration(mRequestTimestamp),
                            ad.getSize().toString(),
                            ad.getNetworkName(),
                            waterfallName,
                            responseCount,
                            latency,
                            ad.getCreativeId(),
                            ad.getRevenue());
                }
            }

            @Override
            public void onAdDisplayed(final MaxAd maxAd) {
                // Reported as the ad impression.
                if (mInternalAdListener != null) {
                    // The impression uses mShowPlacement from the last showAd, not the load
                    // placement.
                    MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                    String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                    int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    long latency = (waterfallInfo != null) ? waterfallInfo.getLatencyMillis() : -1;

                    mInternalAdListener.onAdImpression(mAdUnitId,
                            mShowPlacement,
                            maxAd.getSize().toString(),
                            maxAd.getNetworkName(),
                            waterfallName,
                            responseCount, latency,
                            maxAd.getCreativeId(), maxAd.getRevenue());
                }
            }

            // Hidden and display-failed events are not forwarded to mInternalAdListener.
            @Override
            public void onAdHidden(final MaxAd maxAd) {}

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {}

            @Override
            public void onAdClicked(final MaxAd maxAd) {
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfallInfo = maxAd.getWaterfall();
                    String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
                    // The click callback signature takes no latency, so only the waterfall name
                    // and response count are passed.
                    int responseCount = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
                    mInternalAdListener.onAdClicked(mAdUnitId,
                            mShowPlacement,
                            maxAd.getSize().toString(),
                            maxAd.getNetworkName(),
                            waterfallName, responseCount,
                            maxAd.getCreativeId(), maxAd.getRevenue());
                }
            }

            @Override
            public void onAdExpanded(final MaxAd maxAd) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdExpanded();
                }
            }

            @Override
            public void onAdCollapsed(final MaxAd maxAd) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdCollapsed();
                }
            }
        });

        // Revenue events are attributed to the current show placement through reportRevenue.
        maxAdView.setRevenueListener(ad -> {
            reportRevenue(ad);
        });

        // Size of the ad.

        int width = AppLovinSdkUtils.dpToPx(mActivity, 300);
        // The size is fixed at 300x250 dp, converted to pixels for the screen; at a density of 2
        // that is 600 by 500 pixels.
        int height = AppLovinSdkUtils.dpToPx(mActivity, 250);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        maxAdView.setLayoutParams(params);

        // A null or empty load placement leaves the view without a placement.
        if (!TextUtils.isEmpty(loadPlacement)) {
            maxAdView.setPlacement(loadPlacement);
        }

        // Test mode follows the SDK manager's debug flag, set on every new view.
        OpenWrapConfig.setBannerTestMode(maxAdView,
                OxAdSdkManager.getInstance().isDebugEnabled());

        // With an APS slot, the MAX request starts only from the bid callback. Failure attaches
        // the error when it is non-null, success attaches the response, and both then call
        // loadAdView. Each callback checks for null first, so a destroyAd before the bid returns
        // cancels the load.
        if (ApsHelper.resolveMrecSlot(mActivity)) {
            ApsHelper.loadMrecAd(OxAdSdkManager.getInstance().getContext(), new ApsHelper.AdLoadListener() {
                @Override
                public void onFailure(AdError adError) {
                    if (maxAdView != null) {
                        if (adError != null) {
                            maxAdView.setLocalExtraParameter("amazon_ad_error", adError);
                        }
                        loadAdView();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    if (maxAdView != null) {
                        maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        loadAdView();
                    }
                }
            });
        } else {
            // Without an APS slot, the MAX request starts at once.
            loadAdView();
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // The value goes onto the current view and is also stored in the map, so
        // applyExtraParameters copies it onto views built by later loads.
        if (maxAdView != null) {
            maxAdView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    @Override
    public void showAd(ViewGroup parentView) {
        showAd(parentView, null);
    }

    @Override
    public void showAd(ViewGroup parentView, String showPlacement) {
        // With no view or no container, only the failed attempt is reported.
        if (maxAdView == null || parentView == null) {
            clientInvokingShowAd(showPlacement, "AdView is null or AdContainer is null");
            return;
        }
        clientInvokingShowAd(showPlacement, isReady() ? null : "Ad Not Ready");
        // At the memory limit, the attempt has already been reported, but refresh is not restarted
        // and the view is not attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventReporter.reportMemoryLimited("mrec", mAdUnitId, showPlacement);
            return;
        }
        if (autoRefresh) {
            maxAdView.startAutoRefresh();
        }
        maxAdView.setVisibility(View.VISIBLE);
        // The view is detached from any earlier parent, because adding a view that still has a
        // parent throws. The target container is then emptied so it holds only the ad.
        ViewParent parentOfContent = maxAdView.getParent();
        if (parentOfContent instanceof ViewGroup) {
            ((ViewGroup) parentOfContent).removeView(maxAdView);
        }
        parentView.removeAllViews();
        parentView.addView(maxAdView);
        // The base call runs last: it sets mShowPlacement for later impression, click and revenue
        // events.
        super.showAd(parentView, showPlacement);
    }

    @Override
    public void startAutoRefresh() {
        autoRefresh = true;
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    @Override
    public void stopAutoRefresh() {
        autoRefresh = false;
        pauseAutoRefresh();
    }

    /**
     * Starts the MAX request, keeping auto refresh paused if it was stopped.
     */
    public final void loadAdView() {
        // Pausing before loadAd keeps a stopped view from refreshing once this load completes.
        if (!autoRefresh) {
            pauseAutoRefresh();
        }
        // This needs maxAdView to be non-null; each caller here has just created the view or
        // checked it.
        maxAdView.loadAd();
    }

    public final void pauseAutoRefresh() {
        if (maxAdView != null) {
            // The flag is set on every pause, so views created by later loads also get it whenever
            // they are paused.
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        }
    }

    /**
     * Copies the stored extra parameters onto a newly created ad view.
     */
    public void applyExtraParameters(MaxAdView view) {
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            view.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void destroyAd() {
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        // After this, later hide, show and pause calls, and APS callbacks, find no view and do
        // nothing with it.
        maxAdView = null;
        super.destroyAd();
    }

    private void reportRevenue(MaxAd ad) {
        // Revenue is tagged with the placement of the most recent showAd.
        AdRevenueTracker.trackMaxRevenue(ad, mShowPlacement);
    }

}
