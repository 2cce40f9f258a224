package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdLifecycleCallback;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.BaseAdController;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.constants.Platform;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;

/**
 * An object that can be used to load and display medium rectangle ads.
 */
public abstract class OxMrecAdHelper extends BaseAdController implements IBannerAd {
    private static final String TAG = "OxMrecAd";
    private MrecAdListener mAdListener;

    /**
     * This is the shared callback sink for both platform subclasses. It updates the status fields,
     * forwards to the app listener and reports events. The app listener may be null, so every
     * callback checks it.
     */
    protected AdLifecycleCallback mInternalAdListener = new AdLifecycleCallback() {
        @Override
        public void onAdLoaded(String adUnitId, String loadPlacement, long duration, String adSize, String networkName, String waterfallName, int responseCount, long latency, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";

            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            AdEventReporter.reportAdLoadedAsync("mrec", adUnitId, loadPlacement, duration, adSize, networkName, waterfallName, responseCount, latency, creativeId, revenue);

            // The memory limit is checked after a successful load. The load is still reported as a
            // success, then the freshly loaded ad is hidden and the limit is reported separately.
            if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
                hideAd();
                AdEventReporter.reportMemoryLimited("mrec", adUnitId, loadPlacement);
            }
        }

        @Override
        public void onAdFailed(String adUnitId, String adFailedMessage, String loadPlacement, long duration) {
            AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + adFailedMessage);
            mAdStatus = "Ad load failed";

            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(adUnitId, adFailedMessage);
            }
            AdEventReporter.reportAdFailed("mrec", mAdUnitId, loadPlacement, adFailedMessage, duration);
        }

        @Override
        public void onAdImpression(String adUnitId, String showPlacement, String adSize, String networkName, String waterfallName, int responseCount, long latency, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";

            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }
            AdEventReporter.reportAdImpression("mrec", mAdUnitId, showPlacement, adSize, networkName, waterfallName, responseCount, latency, creativeId, revenue);
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdClicked(String adUnitId, String showPlacement, String adSize, String networkName, String waterfallName, int responseCount, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);

            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }

            AdEventReporter.reportAdClick("mrec", mAdUnitId, showPlacement, adSize, networkName, waterfallName, responseCount, creativeId, revenue);
        }

        @Override
        public void onAdExpanded() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdCollapsed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }
    };

    /**
     * Construct an instance of an OxMrecAdHelper, an object that can be used to load
     * and display rectangle ads.
     *
     * @param activity Activity context used to create the AdView.
     * @param adUnitId Ad unit id.
     */
    public OxMrecAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * create an single ad for the platform according to the mediation platform
     *
     * @param activity Activity context used to create the AdView.
     * @param adUnitId Ad unit id.
     * @return An object that can be used to load and display rectangle ads.
     */
    public static OxMrecAdHelper createAd(Activity activity, String adUnitId) {
        OxMrecAdHelper ad;
        // Any platform value other than MAX falls back to AdMob.
        int platform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (platform == Platform.MAX) {
            ad = new AppLovinMrecAd(activity, adUnitId);
        } else {
            // AdMob otherwise
            ad = new AdMobMrecAd(activity, adUnitId);
        }
        return ad;
    }

    /**
     * start loading an ad from mediation platform. after loading success,
     * {@link #showAd(ViewGroup, String)} can be used to show the loaded ad.
     *
     * @param loadPlacement placement of the load request.
     */
    @Override
    @CallSuper
    public void loadAdInternal(String loadPlacement) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + mAdUnitId);
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        AdEventReporter.reportAdRequest("mrec", mAdUnitId, loadPlacement);
    }

    /**
     * start displaying the ad.
     *
     * @param parentView    parent view of the ad.
     * @param showPlacement placement of the show request.
     */
    @Override
    @CallSuper
    public void showAd(ViewGroup parentView, String showPlacement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + mAdUnitId);
        // The placement is stored here, at the end of a subclass showAd. Later impression, click
        // and revenue reports use it. A show blocked by the memory limit never reaches this, so it
        // keeps the previous placement.
        mShowPlacement = showPlacement;
        AdEventReporter.reportAdShowing("mrec", mAdUnitId, showPlacement, mNetworkName, mCreativeId);
    }

    /**
     * destroy and recycle resources used by the ad. after calling this method, ad becomes useless
     * and can't be reused.
     */
    @CallSuper
    public void destroyAd() {
        AdLogger.logDebugTagged(TAG, "destroy ad for " + mAdUnitId);
        // Clearing the app listener stops later platform callbacks from reaching the app. Those
        // callbacks are still logged and reported through the internal listener.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    /**
     * Sets a listener that is notified when the Ad is loaded, if any.
     *
     * @param mrecListener The banner ad listener for the Ad.
     */
    public void setAdListener(MrecAdListener mrecListener) {
        mAdListener = mrecListener;
    }

    /**
     * The placement is reported as null.
     */
    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    public void onClientShowingLimitation(@Nullable String placement, @NonNull String reason) {
        // Here any reason is extended whenever the ad is not ready, unlike clientInvokingShowAd,
        // which checks the reason text.
        if (!isReady()) {
            reason = appendLimitation(reason);
        }
        AdEventReporter.reportAdShow("mrec", mAdUnitId, placement, reason);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String reason) {
        // Only the exact "Ad Not Ready" reason gets the limitation suffix. A null reason, meaning
        // the ad is ready, is reported unchanged.
        if ("Ad Not Ready".equals(reason)) {
            reason = appendLimitation(reason);
        }
        AdEventReporter.reportAdShow("mrec", mAdUnitId, placement, reason);
        super.clientInvokingShowAd(placement, reason);
    }
}
