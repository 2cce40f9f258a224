/*
 * Shared base for native ads: createAd picks the subclass by mediation platform, and subclasses
 * call its loadAdInternal, showAd and destroyAd hooks while feeding SDK events into
 * mInternalAdListener. That internal listener updates the inherited status, timestamp, network and
 * creative fields, forwards each event to the client's NativeAdListener if one is set, and reports
 * it through AdEventReporter under the "native" type. A load stamps mRequestTimestamp, an
 * impression stamps mShowingTimestamp, and a load success stores the network and creative later
 * sent with the showing report.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdListenerAdapter;
import com.adsdk.admob.AdPresenter;
import com.adsdk.admob.BaseAdController;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.constants.Platform;

/**
 * Base class for native ads; {@link #createAd} picks the implementation for the current mediation platform.
 */
public abstract class OxNativeAdHelper extends BaseAdController implements AdPresenter {

    private static final String TAG = "OxNativeAd";

    /**
     * Layout and view ids read by AdMobNativeAd when an ad loads, so it must be set before then
     * for a view to be built.
     */
    protected ViewBinder mViewBinder;

    /**
     * Client callbacks; null until setAdListener and again after destroyAd, in which case events
     * are only logged and reported.
     */
    private NativeAdListener mAdListener;

    public OxNativeAdHelper(@NonNull final Activity activity,
                            @NonNull final String adUnitId) {
        super(activity, adUnitId);
    }

    public static OxNativeAdHelper createAd(@NonNull final Activity activity,
                                            @NonNull final String adUnitId) {
        // Any platform other than Platform.MAX gets AdMobNativeAd.
        if (OxAdSdkManager.getInstance().getMediationPlatform(activity)
                == Platform.MAX) {
            return new OxDirectNativeAd(activity,adUnitId);
        } else {
            return new AdMobNativeAd(activity, adUnitId);
        }
    }


    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String limitation) {
        // Only the exact "Ad Not Ready" limitation is extended by appendLimitation; other
        // limitations and null pass through unchanged.
        if ("Ad Not Ready".equals(limitation)) {
            limitation = appendLimitation(limitation);
        }
        AdEventReporter.reportAdShow("native", mAdUnitId, placement, limitation);
        super.clientInvokingShowAd(placement, limitation);
    }

    public void onClientShowingLimitation(@NonNull final String limitation) {
        onClientShowingLimitation(null, limitation);
    }

    public void onClientShowingLimitation(@Nullable final String placement,
                                          @NonNull String limitation) {
        // Unlike clientInvokingShowAd, here any limitation is extended whenever the ad is not
        // ready.
        if (!isReady()) {
            limitation = appendLimitation(limitation);
        }
        AdEventReporter.reportAdShow("native", mAdUnitId, placement, limitation);
    }

    @CallSuper
    public void destroyAd() {
        AdLogger.logDebugTagged(TAG, "destroy ad for " + mAdUnitId);
        // Clearing the client listener stops further client callbacks; AdMobNativeAd releases its
        // own ad before calling this.
        mAdListener = null;
        mAdStatus = "Ad is idle";
    }

    public void setViewBinder(ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    public void setAdListener(NativeAdListener adListener) {
        mAdListener = adListener;
    }

    @CallSuper
    @Override
    public void loadAdInternal(String placement) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + mAdUnitId);
        mAdStatus = "Ad is loading";
        // Load durations for both success and failure are measured from this stamp.
        mRequestTimestamp = System.currentTimeMillis();
        AdEventReporter.reportAdRequest("native", mAdUnitId, placement);
    }

    @CallSuper
    public void showAd(ViewGroup viewGroup, String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + mAdUnitId);
        // Remembered for events that arrive after this call returns, such as paid-revenue tracking
        // in AdMobNativeAd.
        mShowPlacement = placement;
        AdEventReporter.reportAdShowing("native", mAdUnitId, placement, mNetworkName, mCreativeId);
    }

    /**
     * Bridge between a subclass's SDK callbacks and the client listener plus event reporting; each
     * method forwards to mAdListener only if it is set.
     */
    protected AdListenerAdapter mInternalAdListener = new AdListenerAdapter() {
        /**
         * Called when an native ad is clicked.
         */
        @Override
        public void onAdClicked(String adUnitId, String placement, String size, String networkName, String waterfallName, int responseCount, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);
            // Notify the listener.
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
            // The report uses this object's unit id, while the log line uses the one passed in.
            AdEventReporter.reportAdClick("native", mAdUnitId, placement, size, networkName, waterfallName, responseCount, creativeId, revenue);
        }

        /**
         * Called when an native ad is shown.
         */
        @Override
        public void onAdImpression(String adUnitId, String placement, String size, String networkName, String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
            mAdStatus = "Ad has already shown";
            // Close events compute their showing duration from this impression time.
            mShowingTimestamp = System.currentTimeMillis();
            // Notify the listener.
            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }
            AdEventReporter.reportAdImpression("native", mAdUnitId, placement, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue);
        }

        /**
         * Called when an native ad is closed.
         */
        @Override
        public void onAdClosed(String adUnitId, String placement, String size, String networkName, String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue, long showingDuration) {
            // Notify the listener.
            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
            AdEventReporter.reportAdCloseAsync("native", mAdUnitId, placement, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue, showingDuration);
        }

        /**
         * Called when an native ad is loaded.
         */
        @Override
        public void onAdLoaded(String adUnitId, String placement, long duration, String size, String networkName, String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue) {
            AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
            // Kept for the showing report that showAd sends.
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            // Notify the listener.
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            AdEventReporter.reportAdLoadedAsync("native", adUnitId, placement, duration, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue);
        }

        /**
         * Called when an native ad fails to load.
         */
        @Override
        public void onAdFailed(String adUnitId, String errorInfo, String placement, long duration) {
            AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);
            mAdStatus = "Ad load failed";
            // Notify the listener.
            if (mAdListener != null) {
                mAdListener.onAdLoadFailed(adUnitId, errorInfo);
            }
            AdEventReporter.reportAdFailed("native", mAdUnitId, placement, errorInfo, duration);
        }

        /**
         * Called when a native ad is opened.
         */
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mAdListener != null) {
                mAdListener.onAdOpened();
            }
        }
    };
}
