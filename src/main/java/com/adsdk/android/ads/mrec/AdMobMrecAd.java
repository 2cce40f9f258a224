/*
 * Shows a Google Mobile Ads medium-rectangle ad through the OxMrecAdHelper contract.
 * loadAdInternal replaces any earlier AdView with a fresh, paused one. That view's listener turns
 * SDK callbacks into mInternalAdListener calls, which the base class passes on to the app listener
 * and to AdEventReporter. showAd reports the attempt, moves the view into the given container and
 * resumes it only while autoRefresh is true; hideAd and stopAutoRefresh pause it again. Paid
 * events go to AdRevenueTracker, tagged with the mediation adapter class name.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdRevenueTracker;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class AdMobMrecAd extends OxMrecAdHelper {
    public AdView adView;
    /**
     * Kept across loads and shows: showAd resumes the view only when this is true, so after
     * stopAutoRefresh a later show keeps the view paused until startAutoRefresh.
     */
    public boolean autoRefresh = true;
    /**
     * Cleared at the start of every load and on load failure, and set only by onAdLoaded; isReady
     * and the "Ad Not Ready" show reason read it.
     */
    public volatile boolean ready;

    public AdMobMrecAd(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void hideAd() {
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.GONE);
        // Hiding also pauses the view; only showAd (when autoRefresh is on) or startAutoRefresh
        // resumes it.
        pauseAdView();
    }

    @Override
    public void loadAdInternal(String loadPlacement) {
        // The base call must run first: it stamps mRequestTimestamp, which the load callbacks pass
        // to getDuration, and it reports the request.
        super.loadAdInternal(loadPlacement);
        ready = false;

        // Each load builds a new AdView, so the old one is destroyed first rather than reused.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(mActivity);
        // A new view starts paused, so it does not run before showAd or startAutoRefresh resumes
        // it.
        pauseAdView();

        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(mAdUnitId);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                ready = false;
                // The adView check skips reporting once destroyAd has set the field to null.
                if (mInternalAdListener != null && adView != null) {
                    mInternalAdListener.onAdFailed(mAdUnitId,
                            adError.getMessage(),
                            loadPlacement,
                            getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ready = true;
                if (mInternalAdListener != null && adView != null) {
                    // The network name is taken from the mediation adapter class name when
                    // response info exists, otherwise null; this path passes null or 0 for size,
                    // waterfall, creative id and revenue.
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = null;
                    if (responseInfo != null) {
                        networkName = responseInfo.getMediationAdapterClassName();
                    }
                    mInternalAdListener.onAdLoaded(mAdUnitId,
                            loadPlacement,
                            getDuration(mRequestTimestamp),
                            null,
                            networkName,
                            null, 0, 0, null, 0);
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();

                if (mInternalAdListener != null && adView != null) {
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = null;
                    if (responseInfo != null) {
                        networkName = responseInfo.getMediationAdapterClassName();
                    }
                    // Clicks and impressions report mShowPlacement, set by the base showAd, not
                    // the load placement this listener captured.
                    mInternalAdListener.onAdClicked(mAdUnitId,
                            mShowPlacement,
                            null,
                            networkName,
                            null, 0, null, 0);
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
                    ResponseInfo responseInfo = adView.getResponseInfo();
                    String networkName = null;
                    if (responseInfo != null) {
                        networkName = responseInfo.getMediationAdapterClassName();
                    }
                    mInternalAdListener.onAdImpression(mAdUnitId,
                            mShowPlacement,
                            null,
                            networkName,
                            "",
                            0, 0, null, 0);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdOpened();
                }
            }
        });

        adView.setOnPaidEventListener(this::reportPaidEvent);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void showAd(ViewGroup parentView) {
        showAd(parentView, null);
    }

    @Override
    public void showAd(ViewGroup parentView, String showPlacement) {
        // With no view or no container, only the failed attempt is reported and nothing is shown.
        if (adView == null || parentView == null) {
            clientInvokingShowAd(showPlacement, "AdView is null or AdContainer is null");
            return;
        }
        // A show that is not ready still goes ahead; the reason only labels the reported attempt.
        clientInvokingShowAd(showPlacement, isReady() ? null : "Ad Not Ready");
        // At the memory limit, the attempt has already been reported, but the view is neither
        // resumed nor attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
            AdEventReporter.reportMemoryLimited("mrec", mAdUnitId, showPlacement);
            return;
        }
        if (autoRefresh) {
            adView.resume();
        }
        adView.setVisibility(View.VISIBLE);
        // A view can have only one parent, and adding it while it still has one throws
        // IllegalStateException, so it is detached first; the container is then emptied so it
        // holds only the ad.
        ViewParent parentOfContent = adView.getParent();
        if (parentOfContent instanceof ViewGroup) {
            ((ViewGroup) parentOfContent).removeView(adView);
        }
        parentView.removeAllViews();
        parentView.addView(adView);
        // The base call runs last: it records mShowPlacement for later click, impression and paid
        // events and reports the showing with the network name and creative id saved at load.
        super.showAd(parentView, showPlacement);
    }

    @Override
    public void startAutoRefresh() {
        autoRefresh = true;
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void stopAutoRefresh() {
        autoRefresh = false;
        pauseAdView();
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // After this, hideAd, pauseAdView and showAd do nothing with the view, and listener
        // callbacks skip reporting; the view is not removed from its parent here.
        adView = null;
        super.destroyAd();
    }

    public final void pauseAdView() {
        if (adView != null) {
            adView.pause();
        }
    }

    private void reportPaidEvent(AdValue adValue) {
        String adapterName = "unknown";
        // Falls back to "unknown" when there is no view or no response info.
        if (adView != null && adView.getResponseInfo() != null) {
            adapterName = adView.getResponseInfo().getMediationAdapterClassName();
        }
        AdRevenueTracker.trackAdMobRevenue(mAdUnitId, "mrec", adapterName, adValue, mShowPlacement);
    }
}
