/*
 * Wraps a Google Mobile Ads AdView behind the shared banner helper. Each load destroys any
 * previous view and builds a new paused AdView with a size, the unit id, a paid-event listener and
 * an AdListener, then loads a default AdRequest. Callbacks read the network name from ResponseInfo
 * and pass null or zero for data this path does not collect. Refresh is controlled by pause and
 * resume: a new view starts paused, and showAd or startAutoRefresh resumes it only while
 * autoRefreshEnabled is true.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdSize;

public class GoogleBannerAd extends com.adsdk.android.ads.banner.OxBannerAdHelper {
    /**
     * Null before the first load and after destroyAd; callbacks read it, so they check it for null
     * first.
     */
    public com.google.android.gms.ads.AdView adView;
    /**
     * Reset on each load and set only by the load callbacks.
     */
    public volatile boolean loaded;
    public boolean autoRefreshEnabled = true;

    public GoogleBannerAd(Activity activity, String adunitId) { super(activity, adunitId); }


    @Override
    public void loadAdInternal(String placement) {
        super.loadAdInternal(placement);
        loaded = false;
        if (adView != null) {
            adView.destroy();
        }
        adView = new com.google.android.gms.ads.AdView(mActivity);
        // The view starts paused, so refresh begins only when showAd or startAutoRefresh resumes
        // it.
        pauseAdView();
        // mAdaptive is read here, so setAdaptive affects only the next load.
        adView.setAdSize(getAdSize(mActivity));
        adView.setAdUnitId(mAdUnitId);
        adView.setOnPaidEventListener(this::onPaidEvent);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
                // Skips reporting if destroyAd cleared the view before the callback arrived.
                if (mInternalAdListener != null && adView != null) {
                    com.google.android.gms.ads.ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    // Size, waterfall, response count, latency, creative id and revenue are not
                    // collected here and go out as null or 0.
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), null, networkName, null, 0, 0, null, 0);
                }
            }

            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                loaded = false;
                if (mInternalAdListener != null && adView != null) {
                    mInternalAdListener.onAdFailed(mAdUnitId, loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }


            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (mInternalAdListener != null) {
                    // Only this path forwards an opened event.
                    mInternalAdListener.onAdOpened();
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (mInternalAdListener != null && adView != null) {
                    com.google.android.gms.ads.ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, null, networkName, null, 0, null, 0);
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (mInternalAdListener != null && adView != null) {
                    com.google.android.gms.ads.ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    // The waterfall name is sent as an empty string here but as null on load and
                    // click.
                    mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null, networkName, "", 0, 0, null, 0);
                }
            }


        });

        // A default request carrying no extras.
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        if (adView == null || container == null) {
            clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
            return;
        }

        // The attempt is reported even when not ready, and the view is still attached below.
        clientInvokingShowAd(placement, isReady() ? null : "Ad Not Ready");

        if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
            AdEventReporter.reportMemoryLimited("banner", mAdUnitId, placement);
            return;
        }

        if (autoRefreshEnabled) {
            // Resumes a view paused at creation or by hideAd, unless refresh was stopped.
            adView.resume();
        }
        adView.setVisibility(View.VISIBLE);
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);

        super.showAd(container, placement);
    }

    // Hide ad does not actually destroy the AdView
    @Override
    public void hideAd() {
        // Keeps the view for reuse; showAd resumes it.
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
        // Clearing the field makes later showAd calls return early and callbacks skip reporting.
        adView = null;
        super.destroyAd();
    }


    private void onPaidEvent(com.google.android.gms.ads.AdValue adValue) {
        // "unknown" when there is no view or no response info yet.
        String networkName = (adView != null && adView.getResponseInfo() != null) ? adView.getResponseInfo().getMediationAdapterClassName() : "unknown";
        AdRevenueTracker.trackAdMobRevenue(mAdUnitId, "banner", networkName, adValue, mShowPlacement);
    }

    public final AdSize getAdSize(Context context) {
        // Uses the anchored adaptive size only for an Activity with adaptive enabled. The width in
        // dp is the pixel width divided by density, truncated: 1080 px at density 2.625 gives 411
        // dp. Otherwise it uses the fixed 320x50 BANNER size.
        if (context instanceof Activity && mAdaptive) {
            Display display = (((Activity) context).getWindowManager().getDefaultDisplay());
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPixels / density);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
        } else {
            return AdSize.BANNER;
        }
    }

    public final void pauseAdView() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void startAutoRefresh() {
        // The flag persists, so later shows also resume refresh.
        autoRefreshEnabled = true;
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void stopAutoRefresh() {
        // Later showAd calls leave the view paused while this flag is false.
        autoRefreshEnabled = false;
        pauseAdView();
    }
}
