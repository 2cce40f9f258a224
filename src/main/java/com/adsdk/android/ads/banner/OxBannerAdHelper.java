package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdStateListener;
import com.adsdk.admob.BaseAdController;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.base.IBannerAd;
import com.adsdk.android.ads.constants.Platform;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;

public abstract class OxBannerAdHelper extends BaseAdController implements IBannerAd {

    private static final String TAG = "OxBannerAd";
    protected boolean mAdaptive = true;
    private BannerAdListener mAdListener;
    //The internal ad listener that forwards ad events to the publisher's listener and reports them
    protected AdStateListener mInternalAdListener = new AdStateListener() {
        /**
         * Called when an ad has been successfully loaded
         * @param networkName     the ad network from which the ad was retrieved
         * @param creativeId      creative id
         * @param revenue         revenue
         * @param duration        the duration to load the ad
         * @param size            ad size
         * @param adUnitId        the ad unit id
         * @param placement       placement of the request
         * @param responseCount   the number of ad responses (if applicable)
         * @param waterfallName   the name of the waterfall (for MAX only)
         */
        @Override
        public void onAdLoaded(String adUnitId, String placement, long duration, String size, String networkName, String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
            // Kept so showAd can report the network and creative of the last loaded ad.
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            // mAdListener is null before setAdListener and after destroyAd, so every forward is
            // guarded.
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            AdEventReporter.reportAdLoadedAsync("banner", adUnitId, placement, duration, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue);
            // The publisher has already been told the ad loaded. Over the memory limit, the ad is
            // then hidden, which also pauses refresh.
            if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
                hideAd();
                AdEventReporter.reportMemoryLimited("banner", adUnitId, placement);
            }
        }

        @Override
        public void onAdCollapsed() {
            if (mAdListener != null) {
                mAdListener.onAdCollapsed();
            }
        }

        @Override
        public void onAdOpened() {
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }

        /**
         * Called when an ad request failed.
         * @param errorMessage   the reason for the error, the content of this message is defined by the ad network
         * @param placement      placement of the request
         */
        @Override
        public void onAdFailed(String adUnitId, String errorMessage, String placement, long duration) {
            AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
            mAdStatus = "Ad load failed";
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(adUnitId, errorMessage);
            }
            // The log uses the adUnitId argument, but the report uses mAdUnitId.
            AdEventReporter.reportAdFailed("banner", mAdUnitId, placement, errorMessage, duration);
        }

        @Override
        public void onAdImpression(String adUnitId, String placement, String size, String networkName, String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }
            AdEventReporter.reportAdImpression("banner", mAdUnitId, placement, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue);
        }

        @Override
        public void onAdClicked(String adUnitId, String placement, String size, String networkName, String waterfallName, int responseCount, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
            AdEventReporter.reportAdClick("banner", mAdUnitId, placement, size, networkName, waterfallName, responseCount, creativeId, revenue);
        }

        @Override
        public void onAdExpanded() {
            if (mAdListener != null) {
                mAdListener.onAdExpanded();
            }
        }
    };



    public OxBannerAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public static OxBannerAdHelper createAd(Activity activity, String adUnitId) {
        // The platform is read on every call. Platform.MAX gives the AppLovin banner, and any
        // other value gives the Google banner.
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        // platform 0 uses AppLovin MAX, anything else uses Google Mobile Ads
        return mediationPlatform == Platform.MAX ? new AppLovinBannerAd(activity, adUnitId) : new GoogleBannerAd(activity, adUnitId);
    }


    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String limitation) {
        // Only the "Ad Not Ready" limitation gets extra detail appended. A null limitation is
        // reported as an unrestricted show.
        if ("Ad Not Ready".equals(limitation)) {
            limitation = appendLimitation(limitation);
        }
        AdEventReporter.reportAdShow("banner", mAdUnitId, placement, limitation);
        super.clientInvokingShowAd(placement, limitation);
    }

    @CallSuper
    public void destroyAd() {
        AdLogger.logDebugTagged(TAG, "destroy ad for " + mAdUnitId);
        // Dropping the listener stops all later events from reaching the publisher.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + mAdUnitId);
        mAdStatus = "Ad is loading";
        // Every load duration reported later is measured from this timestamp.
        mRequestTimestamp = System.currentTimeMillis();
        AdEventReporter.reportAdRequest("banner", mAdUnitId, placement);
    }

    /**
     * Reports that the client tried to show the ad under the given limitation.
     *
     * @param limitation the limitation type
     */
    public void onClientShowingLimitation(@NonNull String limitation) {
        // Reports the limitation with a null placement.
        onClientShowingLimitation(null, limitation);
    }

    /**
     * ad event listener
     *
     * @param adListener the ad event listener
     */
    public void setAdListener(BannerAdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Enable/Disable adaptive banner
     *
     */
    public void setAdaptive(boolean adaptive) {
        mAdaptive = adaptive;
    }

    /**
     * show ad
     *
     */
    @CallSuper
    @Override
    public void showAd(ViewGroup container, String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + mAdUnitId);
        // Set on every show, including one that happens before any ad has loaded. In that case
        // mNetworkName and mCreativeId still hold their pre-load values.
        mShowPlacement = placement;
        AdEventReporter.reportAdShowing("banner", mAdUnitId, placement, mNetworkName, mCreativeId);
    }

    public void onClientShowingLimitation(@Nullable String placement, @NonNull String limitation) {
        // Unlike clientInvokingShowAd, detail is appended for any limitation whenever the ad is
        // not ready.
        if (!isReady()) {
            limitation = appendLimitation(limitation);
        }
        AdEventReporter.reportAdShow("banner", mAdUnitId, placement, limitation);
    }

}
