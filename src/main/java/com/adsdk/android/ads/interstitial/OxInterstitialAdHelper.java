/*
 * Base controller for interstitial ads: createAd picks a subclass from the mediation platform,
 * subclasses implement showAd and the network work, and the protected mInternalAdListener turns
 * network events into state changes, app callbacks and AdEventReporter reports. Showing an ad
 * starts a helper activity and arms a 10-second watchdog on mAdDisplayCallbackCheckHandler; an
 * impression, a show failure or a close finishes the helper and cancels the watchdog, while a
 * watchdog that finds no impression forces the helper closed and reports a display failure.
 * loadAd(String) clears the flags that gate these paths before handing off to the base controller.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdListenerAdapter;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AppLovinSdkWrapper;
import com.adsdk.admob.BaseAdController;
import com.adsdk.admob.HelperActivityController;
import com.adsdk.admob.HelperActivityLauncher;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.constants.Platform;
import com.safedk.android.utils.Logger;

public abstract class OxInterstitialAdHelper extends BaseAdController implements HelperActivityController {

    private static final String TAG = "OxInterstitialAd";

    /**
     * Defaults to true; setReloadAfterFailed overwrites it.
     */
    protected boolean mReload = true;
    /** Indicate whether ad load failed and the ad is currently being reloaded. */
    protected boolean mIsReloadingInLoadFailed = false;
    /** Indicate whether show ad failed and the ad is currently being reloaded. */
    protected boolean mIsReloadingInDisplayFailed = false;
    /**
     * App listener; every forwarding site checks it for null, and destroyAd clears it so events
     * arriving after destroy reach no app code.
     */
    private InterstitialAdListener mAdListener;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object and throws
     * if that thread has none, so construct the helper on a looper thread; the watchdog then runs
     * on that thread.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();

    public OxInterstitialAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    public abstract void showAd();

    @CallSuper
    public void destroyAd() {
        AdLogger.logDebugTagged("OxInterstitialAd", "destroy ad for " + mAdUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        cancelCheckTimer();
    }

    @Override
    public void loadAd() {
        // Routes through loadAd(String), so a load without a placement resets the reload and
        // display flags too.
        loadAd(null);
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement) {
        AdLogger.logDebugTagged("OxInterstitialAd", "Loading ad for " + mAdUnitId);
        mLoadPlacement = placement;
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        AdEventReporter.reportAdRequest("interstitial", mAdUnitId, placement);
    }

    /**
     * Reports the ad show limitation as undisplayed impression without a show placement.
     */
    public void onClientShowingLimitation(@NonNull String limitation) {
        onClientShowingLimitation(null, limitation);
    }

    /**
     * Reports the ad show limitation as undisplayed impression.
     * The limitation reason is extended by {@code appendLimitation} if the ad is not ready.
     *
     * @param placement Show placement
     * @param limitation The permission limitation tag
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String limitation) {
        // When the ad is not ready the tag is replaced by appendLimitation's result before
        // reporting; when ready it is reported unchanged, e.g. "Network unavailable" as is.
        String reason = !isReady() ? appendLimitation(limitation) : limitation;
        AdEventReporter.reportAdShow("interstitial", mAdUnitId, placement, reason);
    }

    public void setAdListener(InterstitialAdListener interstitialAdListener) {
        mAdListener = interstitialAdListener;
    }

    @CallSuper
    public void showAd(String placement) {
        AdLogger.logDebugTagged("OxInterstitialAd", "show ad for " + mAdUnitId);
        startHelperActivity();
        checkAdDisplayCallback();
        mShowPlacement = placement;
        AdEventReporter.reportAdShowing(
                "interstitial",
                mAdUnitId,
                placement,
                mNetworkName,
                mCreativeId);
    }

    @CallSuper
    @Override
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String limitation) {
        // Only the exact "Ad Not Ready" tag is extended; other tags, and null, pass through
        // unchanged, unlike onClientShowingLimitation, which decides by isReady().
        if ("Ad Not Ready".equals(limitation)) {
            limitation = appendLimitation(limitation);
        }

        AdEventReporter.reportAdShow(
                "interstitial", mAdUnitId, placement, limitation);
        // Runs after the report so the base class sees the same, possibly extended, tag.
        super.clientInvokingShowAd(placement, limitation);
    }

    @Override
    public void startHelperActivity(Context context, String tag) {
        // Hands this controller to the launcher so the helper activity is tied to it.
        HelperActivityLauncher.startHelperActivity(this, context, tag);
    }

    @Override
    public void finishHelperActivity(Context context, String tag) {
        HelperActivityLauncher.finishHelperActivity(this, context, tag);
    }

    private void checkAdDisplayCallback() {
        // Cancelling first keeps at most one watchdog pending, so repeated shows restart the 10 s
        // window instead of stacking checks.
        cancelCheckTimer();
        // 1000 * 10 = 10,000 ms between the show request and the check.
        long delay = 1000 * 10;
        AdLogger.logDebugTagged(TAG, "Check if ads are black or white after " + delay + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.logDebugTagged(TAG, "mDisplayCalled: " + mDisplayCalled);
            // mDisplayCalled is set by onAdImpression and cleared by loadAd(String), so the forced
            // close runs only when no impression arrived since the last load and an activity is
            // still held.
            if (!mDisplayCalled && mActivity != null) {
                // Force the helper activity to finish when no display callback arrived in time
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The is_finish extra asks the helper activity to close; CLEAR_TOP removes
                // activities stacked above an existing helper instance in the task.
                intent.putExtra("is_finish", true);
                startActivityWithLog(mActivity, intent);

                AdLogger.logDebugTagged(
                        TAG,
                        "Ad display failed for "
                        + mAdUnitId
                        + ", error info: Ads black screen or white screen, forced to close.");

                if (mAdListener != null) {
                    // The app hears this as a display failure even though the network sent none,
                    // and the helper is already being closed.
                    mAdListener.onAdDisplayFailed(
                            mAdUnitId, "Ads black screen or white screen, forced to close.");
                }
                AppLovinSdkWrapper.disableCoreSdkFlag(mActivity);
            }
        }, delay);
    }

    private void cancelCheckTimer() {
        // Passing null removes every pending callback and message on this handler, not just the
        // watchdog, so anything else posted to it is dropped too.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.logDebugTagged(TAG, "cancel ads display check timer.");
    }

    private void finishHelperActivityAndCancelTimer() {
        // Used by the impression, show-failure and close callbacks so the helper screen goes away
        // and the watchdog cannot fire afterwards.
        finishHelperActivity();
        cancelCheckTimer();
    }

    public static OxInterstitialAdHelper createAd(Activity activity, String adUnitId) {
        // Example: if getMediationPlatform returns 1 (ADMOB), or any value other than 0, the AdMob
        // helper is built; only 0 (MAX) picks MaxInterstitialHelper.
        int platform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if (platform == Platform.MAX) {
            return new MaxInterstitialHelper(activity, adUnitId);
        } else {
            return new AdMobInterstitialHelper(activity, adUnitId);
        }
    }

    /**
     * Shared event sink: each callback updates this controller's state, forwards to mAdListener
     * when set and reports the event; reports use mAdUnitId except onAdLoaded, which reports the
     * adUnitId it was given.
     */
    protected AdListenerAdapter mInternalAdListener = new AdListenerAdapter() {

        @Override
        public void onAdLoaded(
                String adUnitId,
                String placement,
                long duration,
                String size,
                String networkName,
                String waterfallName,
                int responseCount,
                long latencyMillis,
                String creativeId,
                double revenue) {

            AdLogger.logDebugTagged("OxInterstitialAd", "Ad loaded for " + adUnitId);
            // Kept so the showing report in showAd(String) can carry the network and creative of
            // the loaded ad.
            mNetworkName = networkName;
            mCreativeId = creativeId;
            mAdStatus = "Ad load success";
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
            AdEventReporter.reportAdLoadedAsync(
                    "interstitial",
                    adUnitId,
                    placement,
                    duration,
                    size,
                    networkName,
                    waterfallName,
                    responseCount,
                    latencyMillis,
                    creativeId,
                    revenue);
        }

        @Override
        public void onAdFailed(String adUnitId, String errorInfo, String placement, long duration) {
            AdLogger.logDebugTagged(
                    "OxInterstitialAd",
                    "Ad failed to load for " + adUnitId + ", error info: " + errorInfo);
            mAdStatus = "Ad load failed";
            // While mIsReloadingInLoadFailed is set the app is not told about the failure, but the
            // failure report below is still sent every time.
            if (mAdListener != null && !mIsReloadingInLoadFailed) {
                mAdListener.onAdLoadFailed(adUnitId, errorInfo);
            }
            AdEventReporter.reportAdFailed(
                    "interstitial",
                    mAdUnitId,
                    placement,
                    errorInfo,
                    duration);
        }

        @Override
        public void onAdImpression(
                String adUnitId,
                String placement,
                String size,
                String networkName,
                String waterfallName,
                int responseCount,
                long latencyMillis,
                String creativeId,
                double revenue) {
            AdLogger.logDebugTagged("OxInterstitialAd", "Ad displayed for " + adUnitId);
            // Set before cancelling the timer so a watchdog already running on the looper also
            // sees the display as done.
            mDisplayCalled = true;
            finishHelperActivityAndCancelTimer();

            mAdStatus = "Ad has already shown";
            // Records when the ad was actually shown, not when show was requested.
            mShowingTimestamp = System.currentTimeMillis();
            if (mAdListener != null) {
                mAdListener.onAdDisplayed();
            }
            AdEventReporter.reportAdImpression(
                    "interstitial",
                    mAdUnitId,
                    placement,
                    size,
                    networkName,
                    waterfallName,
                    responseCount,
                    latencyMillis,
                    creativeId,
                    revenue);
        }

        @Override
        public void onAdShowFailed(
                String adUnitId,
                String errorInfo,
                String placement,
                String size,
                String networkName,
                String waterfallName,
                int responseCount,
                String creativeId,
                long duration) {

            AdLogger.logDebugTagged(
                    "OxInterstitialAd",
                    "Ad display failed for " + adUnitId + ", error info: " + errorInfo);
            finishHelperActivityAndCancelTimer();
            // Same gating as load failures, using mIsReloadingInDisplayFailed; mAdStatus is left
            // as it was.
            if (mAdListener != null && !mIsReloadingInDisplayFailed) {
                mAdListener.onAdDisplayFailed(adUnitId, errorInfo);
            }
            AdEventReporter.reportAdShowFailed(
                    "interstitial",
                    mAdUnitId,
                    placement,
                    size,
                    networkName,
                    waterfallName,
                    responseCount,
                    creativeId,
                    errorInfo,
                    duration);
        }

        @Override
        public void onAdClicked(
                String adUnitId,
                String placement,
                String size,
                String networkName,
                String waterfallName,
                int responseCount,
                String creativeId,
                double revenue) {
            AdLogger.logDebugTagged("OxInterstitialAd", "Ad clicked for " + adUnitId);
            if (mAdListener != null) {
                mAdListener.onAdClicked();
            }
            AdEventReporter.reportAdClick(
                    "interstitial",
                    mAdUnitId,
                    placement,
                    size,
                    networkName,
                    waterfallName,
                    responseCount,
                    creativeId,
                    revenue);
        }

        @Override
        public void onAdClosed(
                String adUnitId,
                String placement,
                String size,
                String networkName,
                String waterfallName,
                int responseCount,
                long latencyMillis,
                String creativeId,
                double revenue,
                long showingDuration) {
            AdLogger.logDebugTagged("OxInterstitialAd", "Ad closed for " + adUnitId);
            // Repeats the cleanup of onAdImpression in case no impression callback came first.
            finishHelperActivityAndCancelTimer();

            if (mAdListener != null) {
                mAdListener.onAdClosed();
            }
            AdEventReporter.reportAdCloseAsync(
                    "interstitial",
                    mAdUnitId,
                    placement,
                    size,
                    networkName,
                    waterfallName,
                    responseCount,
                    latencyMillis,
                    creativeId,
                    revenue,
                    showingDuration);
        }
    };

    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }

    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    @Override
    public void loadAd(String placement) {
        // Each load from outside starts a fresh cycle: failures reach the app again and the
        // watchdog treats the ad as not yet displayed.
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;
        super.loadAd(placement);
    }

    public void startHelperActivity() {
        startHelperActivity(mActivity, TAG);
    }

    public static void startActivityWithLog(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // The log line is written first, even when the intent is null and nothing is started.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
