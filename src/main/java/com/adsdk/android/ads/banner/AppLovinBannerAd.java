/*
 * Wraps an AppLovin MAX banner view behind the shared banner helper. Each load destroys any
 * previous view and builds a new MaxAdView, giving it the stored extra parameters, the listener,
 * the revenue listener, a height and a placement. It then loads the view either directly or after
 * an Amazon APS bid attempt. MAX callbacks set the loaded flag and pass load, failure, click,
 * impression, collapse and expand data to the inherited internal listener, which reports them and
 * notifies the publisher. showAd moves the view into the caller's container, while hideAd,
 * stopAutoRefresh and destroyAd pause or release it. The autoRefreshEnabled flag is read on the
 * load, show and refresh paths, so a banner the publisher stopped stays paused after a reload.
 */
package com.adsdk.android.ads.banner;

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
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppLovinBannerAd extends com.adsdk.android.ads.banner.OxBannerAdHelper {
    /**
     * Null before the first load and after destroyAd, and replaced on every loadAdInternal; the
     * anonymous callbacks read this field, so they see the current view rather than the one they
     * were created with.
     */
    public com.applovin.mediation.ads.MaxAdView adView;

    /**
     * Written from MAX callbacks and read by isReady; reset to false at the start of every load,
     * so a replaced view never counts as ready.
     */
    public volatile boolean loaded;

    /**
     * Publisher's refresh choice, kept across reloads: loadAdView pauses a fresh view when it is
     * false, and showAd restarts refresh only when it is true.
     */
    public boolean autoRefreshEnabled = true;

    public AppLovinBannerAd(Activity activity, String adunitId) {
        super(activity, adunitId);
    }



    @Override
    public void loadAdInternal(String placement) {
        // The super call sets the loading status and mRequestTimestamp, which the callbacks below
        // pass to getDuration, and reports the request.
        super.loadAdInternal(placement);
        loaded = false;
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(mAdUnitId, mActivity);
        // Replays parameters stored by setExtraParametersForMax, because that method could only
        // apply them to whichever view existed at the time.
        applyExtraParameters(adView);
        adView.setListener(new com.applovin.mediation.MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(com.applovin.mediation.MaxAd ad) {
                loaded = true;
                if (mInternalAdListener != null) {
                    String waterfallName = null;
                    com.applovin.mediation.MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    if (waterfall != null) {
                        waterfallName = waterfall.getName();

                    }
                    // Without waterfall info the name stays null and both counts use -1 as a
                    // marker, unlike the Google path, which sends 0.
                    int waterfallResponses = waterfall != null ?
                            waterfall.getNetworkResponses().size() : -1;
                    long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                    // The placement is the one captured for this request, while click and
                    // impression callbacks use mShowPlacement from the last showAd.
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterfallName, waterfallResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                loaded = false;
                if (mInternalAdListener != null) {
                    // Reports the ad unit id supplied by MAX rather than mAdUnitId.
                    mInternalAdListener.onAdFailed(adUnitId, error.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }

            // Display failures and hides are not forwarded, and loaded keeps its value.
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }

            @Override
            public void onAdHidden(com.applovin.mediation.MaxAd ad) {
            }

            @Override
            public void onAdClicked(com.applovin.mediation.MaxAd ad) {
                if (mInternalAdListener != null) {
                    String waterfallName = null;
                    com.applovin.mediation.MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    if (waterfall != null) {
                        waterfallName = waterfall.getName();
                    }
                    int waterfallResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                    mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, waterfallResponses, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdDisplayed(com.applovin.mediation.MaxAd ad) {
                if (mInternalAdListener != null) {
                    String waterfallName = null;
                    com.applovin.mediation.MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    if (waterfall != null) {
                        waterfallName = waterfall.getName();
                    }
                    int waterfallResponses = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                    long latencyMillis = waterfall != null ? waterfall.getLatencyMillis() : -1;
                    // MAX's displayed callback is reported as an impression through
                    // onAdImpression.
                    mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, ad.getSize().toString(), ad.getNetworkName(), waterfallName, waterfallResponses, latencyMillis, ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onAdCollapsed(com.applovin.mediation.MaxAd maxAd) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdCollapsed();
                }
            }

            @Override
            public void onAdExpanded(com.applovin.mediation.MaxAd ad) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdExpanded();
                }
            }
        });
        adView.setRevenueListener(this::onRevenuePaid);

        // Height is the MAX adaptive banner height in dp converted to pixels, for example 50 dp at
        // density 2.0 gives 100 px; the width always fills the parent.
        int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(mActivity, heightDp);

        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));

        // Support adaptive
        adView.setExtraParameter("adaptive_banner", String.valueOf(mAdaptive));

        // A null or empty placement leaves the view's placement unset.
        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }

        // Auto test ads if user enable debug in OxAdSdkManager
        OpenWrapConfig.applyBannerTestMode(adView, OxAdSdkManager.getInstance().isDebugEnabled());

        // When APS is not active the MAX load starts at once. Otherwise an Amazon bid is requested
        // first, and its response or error is attached as a local extra parameter before loading.
        // MAX therefore loads on success and on failure, and nothing loads if destroyAd cleared
        // the view meanwhile.
        boolean apsSDKActive = ApsHelper.resolveBannerSlot(OxAdSdkManager.getInstance().getContext());
        if (!apsSDKActive) {
            loadAdView();
        } else {
            ApsHelper.loadBannerAd(OxAdSdkManager.getInstance().getContext(), new ApsHelper.AdLoadListener() {
                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    if (adView != null) {
                        adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        loadAdView();
                    }
                }

                @Override
                public void onFailure(AdError adError) {
                    if (adView != null) {
                        if (adError != null) {
                            adView.setLocalExtraParameter("amazon_ad_error", adError);
                        }
                        loadAdView();
                    }
                }
            });
        }
    }

    /**
     * Requires a non-null adView; both callers guarantee it. Pausing before loadAd keeps a fresh
     * view from refreshing when the publisher has stopped refresh.
     */
    public final void loadAdView() {
        if (!autoRefreshEnabled) {
            pauseAdView();
        }
        adView.loadAd();
    }

    @Override
    public boolean isReady() {
        // True only between onAdLoaded and the next load or load failure.
        return loaded;
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        // With no view or no container the show attempt is reported with that limitation and
        // nothing is attached.
        if (adView == null || container == null) {
            clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
            return;
        }
        // The attempt is reported either way, and a not-ready banner is still attached below, so
        // it appears once loading finishes.
        clientInvokingShowAd(placement, isReady() ? null : "Ad Not Ready");

        // Past the banner memory limit the call stops before touching the view, which stays
        // wherever it was.
        if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
            AdEventReporter.reportMemoryLimited("banner", mAdUnitId, placement);
            return;
        }

        // Restarts refresh that hideAd or loadAdView paused, unless the publisher disabled it.
        if (autoRefreshEnabled) {
            adView.startAutoRefresh();
        }

        adView.setVisibility(View.VISIBLE);
        // A View can have only one parent, so addView on a view that is still attached elsewhere
        // throws IllegalStateException; it is detached first.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }

        // Clearing the container leaves this banner as its only child.
        container.removeAllViews();
        container.addView(adView);
        // Called last, so mShowPlacement, used by click, impression and revenue reporting, changes
        // only when the view was actually attached.
        super.showAd(container, placement);
    }

    @Override
    public void hideAd() {
        // Keeps the view for a later showAd, which makes it visible again.
        if (adView != null) {
            adView.setVisibility(View.GONE);
            pauseAdView();
        }
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // Clearing the field makes later showAd calls return early; the super call drops the
        // publisher listener and resets the status.
        adView = null;
        super.destroyAd();
    }

    //For Max ads only
    @Override
    public void setExtraParametersForMax(String key, String value) {
        // Applied to the current view and also stored, so views created by later loads receive it;
        // a repeated key overwrites the earlier value.
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    private void onRevenuePaid(com.applovin.mediation.MaxAd maxAd) {
        // Revenue is tagged with the placement of the last showAd, not the load placement.
        AdRevenueTracker.trackMaxRevenue(maxAd, mShowPlacement);
    }

    public final void pauseAdView() {
        if (adView != null) {
            // Sets this extra parameter before stopping refresh on every pause; does nothing while
            // there is no view.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }
    @Override
    public void startAutoRefresh() {
        // The flag outlasts the current view, so later loads and shows also keep refreshing.
        autoRefreshEnabled = true;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    @Override
    public void stopAutoRefresh() {
        // Later loadAdView calls also pause, because they read this flag.
        autoRefreshEnabled = false;
        pauseAdView();
    }

    // applovin配置add extra parameter
    public void applyExtraParameters(com.applovin.mediation.ads.MaxAdView view) {
        // With no stored parameters the view is left untouched.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, String>> entrySet = mMaxExtraParameterMap.entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            view.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }


}
