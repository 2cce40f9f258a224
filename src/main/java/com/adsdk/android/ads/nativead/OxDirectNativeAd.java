/*
 * Loads a MAX native ad with a MaxNativeAdLoader and renders it into a view built from
 * mViewBinder's layout ids, forwarding load, failure, click and revenue events to
 * mInternalAdListener. The loader is created on the first load and reused; each later load
 * destroys the ad it holds before requesting another, so isReady is false while a load runs. MAX's
 * revenue callback doubles as the impression event and is also passed to AdRevenueTracker. showAd
 * attaches the loaded view to the container once, and later shows and hides only toggle its
 * visibility; destroyAd releases the ad, then the loader.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.adsdk.admob.AdRevenueTracker;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

/**
 * Native ad of the MAX platform, rendered into the layout of the {@link ViewBinder}.
 */
public class OxDirectNativeAd extends OxNativeAdHelper {
    /**
     * Created lazily in loadAdInternal and kept until destroyAd, so the revenue listener is
     * registered only once.
     */
    public MaxNativeAdLoader nativeAdLoader;
    public MaxAd nativeAd;
    public MaxNativeAdView nativeAdView;

    public OxDirectNativeAd(@NonNull final Activity activity,
                            @NonNull final String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void destroyAd() {
        if (nativeAdLoader != null) {
            // The held ad is destroyed through its loader before the loader itself.
            if (nativeAd != null) {
                nativeAdLoader.destroy(nativeAd);
            }
            nativeAdLoader.destroy();
        }
        // Cleared even when no loader exists, so isReady turns false and showAd reports "Ad Not
        // Ready".
        nativeAdLoader = null;
        nativeAd = null;
        nativeAdView = null;
        super.destroyAd();
    }

    @Override
    public void hideAd() {
        // The view stays in its container; a later showAd finds it attached and only makes it
        // visible again.
        if (nativeAdView != null && nativeAdView.getParent() != null) {
            nativeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isReady() {
        return nativeAd != null;
    }

    @Override
    public void loadAdInternal(String placement) {
        super.loadAdInternal(placement);
        if (nativeAdLoader == null) {
            nativeAdLoader = new MaxNativeAdLoader(mAdUnitId, mActivity);
            nativeAdLoader.setRevenueListener(this::onRevenuePaid);
        }
        // A previous ad is released before the new request, so a failed reload leaves nothing to
        // show.
        if (nativeAd != null) {
            nativeAdLoader.destroy(nativeAd);
            nativeAd = null;
            nativeAdView = null;
        }
        // The listener is replaced on every load so its callbacks report this load's placement.
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView view, MaxAd ad) {
                nativeAd = ad;
                nativeAdView = view;
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    // With no waterfall, the name is null and the response count and latency are
                    // -1.
                    mInternalAdListener.onAdLoaded(mAdUnitId, placement, getDuration(mRequestTimestamp), null,
                            ad.getNetworkName(), waterfall != null ? waterfall.getName() : null,
                            waterfall != null ? waterfall.getNetworkResponses().size() : -1,
                            waterfall != null ? waterfall.getLatencyMillis() : -1,
                            ad.getCreativeId(), ad.getRevenue());
                }
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                if (mInternalAdListener != null) {
                    mInternalAdListener.onAdFailed(adUnitId, error.getMessage(), placement, getDuration(mRequestTimestamp));
                }
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {
                if (mInternalAdListener != null) {
                    MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                    // Clicks use mShowPlacement rather than the load's placement.
                    mInternalAdListener.onAdClicked(mAdUnitId, mShowPlacement, null, ad.getNetworkName(),
                            waterfall != null ? waterfall.getName() : null,
                            waterfall != null ? waterfall.getNetworkResponses().size() : -1,
                            ad.getCreativeId(), ad.getRevenue());
                }
            }
        });
        // When mViewBinder is null, createNativeAdView returns null and loadAd is given no view to
        // fill.
        nativeAdLoader.loadAd(createNativeAdView());
    }

    @Override
    public void showAd(ViewGroup viewGroup) {
        showAd(viewGroup, null);
    }

    @Override
    public void showAd(ViewGroup viewGroup, String placement) {
        // Each rejected show is still reported through clientInvokingShowAd, with its reason; a
        // show that goes ahead passes null.
        if (nativeAdView == null) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (viewGroup == null) {
            clientInvokingShowAd(placement, "Ad Container Not Found");
            return;
        }
        clientInvokingShowAd(placement, null);
        // Already attached: only visibility changes, and super.showAd is not called again.
        if (nativeAdView.getParent() != null) {
            nativeAdView.setVisibility(View.VISIBLE);
            return;
        }
        // The container is emptied first so the ad view is its only child.
        viewGroup.removeAllViews();
        viewGroup.addView(nativeAdView);
        nativeAdView.setVisibility(View.VISIBLE);
        super.showAd(viewGroup, placement);
    }

    // MAX pays a native ad when it makes its impression.
    private void onRevenuePaid(MaxAd ad) {
        if (mInternalAdListener != null) {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            mInternalAdListener.onAdImpression(mAdUnitId, mShowPlacement, null, ad.getNetworkName(),
                    waterfall != null ? waterfall.getName() : null,
                    waterfall != null ? waterfall.getNetworkResponses().size() : -1,
                    waterfall != null ? waterfall.getLatencyMillis() : -1,
                    ad.getCreativeId(), ad.getRevenue());
        }
        // Revenue is tracked even when no internal listener is set.
        AdRevenueTracker.trackMaxRevenue(ad, mShowPlacement);
    }

    /**
     * Returns a new view on each call; each ViewBinder id is mapped to the matching MAX slot.
     */
    public final MaxNativeAdView createNativeAdView() {
        if (mViewBinder == null) {
            return null;
        }
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(mViewBinder.getLayoutId())
                .setTitleTextViewId(mViewBinder.getTitleId())
                .setBodyTextViewId(mViewBinder.getBodyId())
                .setAdvertiserTextViewId(mViewBinder.getAdvertiserId())
                .setIconImageViewId(mViewBinder.getIconId())
                .setMediaContentViewGroupId(mViewBinder.getMediaId())
                .setOptionsContentViewGroupId(mViewBinder.getOptionViewId())
                .setCallToActionButtonId(mViewBinder.getActionId())
                .build();
        return new MaxNativeAdView(binder, mActivity);
    }
}
