/*
 * Abstract base for rewarded ad helpers. It turns network-specific events into client callbacks,
 * event reports and status text. The internal listener built in the constructor carries subclass
 * callbacks to the client RewardedAdListener and to AdEventReporter. The reload flags let it hide
 * client failure callbacks during automatic reloads. createAd picks the subclass from the
 * mediation platform. Showing starts a helper activity and a 10-second timer. An impression, show
 * failure or close finishes that activity and cancels the timer; if none arrives in time, the
 * timer relaunches the helper activity and reports a display failure to the client.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AppLovinSdkWrapper;
import com.adsdk.admob.BaseAdController;
import com.adsdk.admob.HelperActivityController;
import com.adsdk.admob.HelperActivityLauncher;
import com.adsdk.admob.RewardedAdListenerAdapter;
import com.adsdk.android.ads.FullScreenAdHelperActivity;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.constants.Platform;
import com.safedk.android.utils.Logger;

/**
 * 激励广告
 *
 */
public abstract class OxRewardedAdHelper extends BaseAdController implements HelperActivityController {
    private static final String TAG = "OxRewardedAd";
    /**
     * When true, failed loads are retried and failed shows trigger a reload; setReloadAfterFailed
     * changes it.
     */
    protected boolean mReload = true;
    /**
     * Client listener; null after destroyAd, so later events are still logged and reported but not
     * forwarded.
     */
    private RewardedAdListener mAdListener;
    protected boolean mIsReloadingInLoadFailed = false;// AdError 出错时，调用重新加载
    protected boolean mIsReloadingInDisplayFailed = false;// 显示广告时某些原因打不开，重新加载
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the helper.
     */
    protected Handler mAdDisplayCallbackCheckHandler = new Handler();// 检查广告展示回调的计时器
    protected RewardedAdListenerAdapter mInternalAdListener;

    public OxRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        mInternalAdListener = new RewardedAdListenerAdapter() {
            @Override
            public void onAdLoaded(String adUnitId, String loadPlacement, long duration, String size, String networkName,
                                   String waterfallName, int responseCount, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad loaded for " + adUnitId);
                // Cached so that showAd can attach them to the showing event.
                OxRewardedAdHelper.this.mNetworkName = networkName;
                OxRewardedAdHelper.this.mCreativeId = creativeId;
                OxRewardedAdHelper.this.mAdStatus = "Ad load success";
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
                AdEventReporter.reportAdLoadedAsync("rewarded", adUnitId, loadPlacement, duration, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue);
            }

            @Override
            public void onRewardedVideoCompleted() {
                super.onRewardedVideoCompleted();
                AdLogger.logDebugTagged(TAG, "onRewardedVideoCompleted: " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onRewardedVideoCompleted();
                }
            }

            @Override
            public void onRewardedVideoStarted() {
                super.onRewardedVideoStarted();
                AdLogger.logDebugTagged(TAG, "onRewardedVideoStarted: " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onRewardedVideoStarted();
                }
            }

            @Override
            public void onAdFailed(String adUnitId, String errorMessage, String loadPlacement, long duration) {
                AdLogger.logDebugTagged(TAG, "Ad failed to load for " + adUnitId + ", error info: " + errorMessage);
                OxRewardedAdHelper.this.mAdStatus = "Ad load failed";
                if (mAdListener != null) {
                    // Suppressed during automatic reloads, so the client does not see every retry
                    // failure.
                    if (!mIsReloadingInLoadFailed) {
                        mAdListener.onAdLoadFailed(adUnitId, errorMessage);
                    }
                }
                AdEventReporter.reportAdFailed("rewarded", mAdUnitId, loadPlacement, errorMessage, duration);
            }

            @Override
            public void onAdImpression(String adUnitId, String showPlacement, String size, String networkName, String waterfallName,
                                       int responseCount, long latencyMillis, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad displayed for " + adUnitId);
                // Marks the display as confirmed, so the pending check in checkAdDisplayCallback
                // does nothing when it fires.
                mDisplayCalled = true;
                finishHelperActivityAndCancelTimer();
                OxRewardedAdHelper.this.mAdStatus = "Ad has already shown";
                // Start time for the showing duration reported on close.
                OxRewardedAdHelper.this.mShowingTimestamp = System.currentTimeMillis();
                if (mAdListener != null) {
                    mAdListener.onAdDisplayed();
                }
                AdEventReporter.reportAdImpression("rewarded", mAdUnitId, showPlacement, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue);
            }

            @Override
            public void onAdShowFailed(String adUnitId, String errorMessage, String placement, String size, String networkName, String waterfallName, int responseCount, String creativeId, long duration) {
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + adUnitId + ", error info: " + errorMessage);
                // A show failure also ends the display check and the helper activity.
                finishHelperActivityAndCancelTimer();
                if (mAdListener != null) {
                    // Suppressed while a reload triggered by a display failure is in progress.
                    if (!mIsReloadingInDisplayFailed) {
                        mAdListener.onAdDisplayFailed(adUnitId, errorMessage);
                    }
                }
                AdEventReporter.reportAdShowFailed("rewarded", mAdUnitId, placement, size, networkName, waterfallName, responseCount, creativeId, errorMessage, duration);
            }

            @Override
            public void onAdClicked(String adUnitId, String placement, String size, String networkName, String waterfallName, int responseCount, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "Ad clicked for " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onAdClicked();
                }
                AdEventReporter.reportAdClick("rewarded", mAdUnitId, placement, size, networkName, waterfallName, responseCount, creativeId, revenue);
            }

            @Override
            public void onAdClosed(String adUnitId, String placement, String size, String networkName, String waterfallName,
                                   int responseCount, long latencyMillis, String creativeId, double revenue, long showingDuration) {
                AdLogger.logDebugTagged(TAG, "Ad closed for " + adUnitId);
                // Closing likewise finishes the helper activity and stops the timer.
                finishHelperActivityAndCancelTimer();
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
                AdEventReporter.reportAdCloseAsync("rewarded", mAdUnitId, placement, size, networkName, waterfallName, responseCount, latencyMillis, creativeId, revenue, showingDuration);
            }

            @Override
            public void onRewardEarned(AdReward reward, String adUnitId, String placement, String networkName, String waterfallName,
                                       int responseCount, String creativeId, double revenue) {
                AdLogger.logDebugTagged(TAG, "onUserRewarded: " + adUnitId);
                if (mAdListener != null) {
                    mAdListener.onUserRewarded(reward);
                }
                // No size is available for a reward, so null is reported in that slot.
                AdEventReporter.reportAdGottenCredit("rewarded", adUnitId, placement, null, networkName, waterfallName, responseCount,
                        creativeId, revenue);
            }
        };
    }

    public static OxRewardedAdHelper createAd(Activity activity, String adUnitId) {
        // Platform.MAX selects the MAX wrapper; every other platform value falls back to the AdMob
        // helper.
        int mediationPlatform = OxAdSdkManager.getInstance().getMediationPlatform(activity);
        if(mediationPlatform == Platform.MAX) {
            return new MaxRewardedAdWrapper(activity, adUnitId);
        } else {
            return new AdMobRewardedAdHelper(activity, adUnitId);
        }
    }

    private void finishHelperActivityAndCancelTimer() {
        finishHelperActivity();
        cancelCheckTimer();
    }

    @Override
    @CallSuper
    public void clientInvokingShowAd(@Nullable String placement, @Nullable String limitation) {
        // Only the "Ad Not Ready" limitation is extended through appendLimitation before it is
        // reported.
        if ("Ad Not Ready".equals(limitation)) {
            limitation = appendLimitation(limitation);
        }
        AdEventReporter.reportAdShow("rewarded", mAdUnitId, placement, limitation);
        super.clientInvokingShowAd(placement, limitation);
    }

    @CallSuper
    public void destroyAd() {
        AdLogger.logDebugTagged(TAG, "destroy ad for " + mAdUnitId);
        mAdListener = null;
        mAdStatus = "Ad is idle";
        cancelCheckTimer();
    }

    @Override
    @CallSuper
    public void loadAdInternal(String placement) {
        AdLogger.logDebugTagged(TAG, "Loading ad for " + mAdUnitId);
        this.mLoadPlacement = placement;
        mAdStatus = "Ad is loading";
        mRequestTimestamp = System.currentTimeMillis();
        AdEventReporter.reportAdRequest("rewarded", mAdUnitId, placement);
    }

    /**
     * 展示广告
     */
    public abstract void showAd();

    public void onClientShowingLimitation(@NonNull String limitation) {
        onClientShowingLimitation(null, limitation);
    }

    public void setAdListener(RewardedAdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Passing false stops both the backoff retries after a failed load and the reload after a
     * failed show.
     */
    public void setReloadAfterFailed(boolean reload) {
        mReload = reload;
    }

    @CallSuper
    public void showAd(String placement) {
        AdLogger.logDebugTagged(TAG, "show ad for " + mAdUnitId);
        startHelperActivity();
        checkAdDisplayCallback();
        this.mShowPlacement = placement;
        AdEventReporter.reportAdShowing("rewarded", mAdUnitId, placement, mNetworkName, mCreativeId);
    }

    @Override
    public void startHelperActivity(Context context, String tag) {
        HelperActivityLauncher.startHelperActivity(this, context, tag);
    }

    @Override
    public void finishHelperActivity(Context context, String tag) {
        HelperActivityLauncher.finishHelperActivity(this, context, tag);
    }

    public void finishHelperActivity() {
        finishHelperActivity(mActivity, TAG);
    }

    @Override
    public void loadAd() {
        this.loadAd(null);
    }

    @Override
    public void loadAd(String placement) {
        mIsReloadingInLoadFailed = false;
        mIsReloadingInDisplayFailed = false;
        mDisplayCalled = false;

        super.loadAd(placement);
    }

    public void onClientShowingLimitation(@Nullable String placement, @NonNull String limitation) {
        // The limitation gets the same extension as in clientInvokingShowAd, but only when the ad
        // is not ready.
        if (!isReady()) {
            limitation = appendLimitation(limitation);
        }
        AdEventReporter.reportAdShow("rewarded", mAdUnitId, placement, limitation);
    }

    public void startHelperActivity() {
        startHelperActivity(mActivity, TAG);
    }

    /**
     * 取消倒计时定时器
     */
    private void cancelCheckTimer() {
        // A null token removes every message on this handler; only the display check is ever
        // posted to it.
        mAdDisplayCallbackCheckHandler.removeCallbacksAndMessages(null);
        AdLogger.logDebugTagged(TAG, "cancel ads display check timer.");
    }

    /**
     * 检查广告回调顺序是否正确,如不正确，打开 FullScreenAdHelperActivity
     */
    private void checkAdDisplayCallback() {
        // Cancelling first means that repeated shows keep a single pending check.
        cancelCheckTimer();
        //开始计时
        final long checkTime = 1000 * 10L;
        AdLogger.logDebugTagged(TAG, "Check if ads are black or white after " + checkTime + " ms");
        mAdDisplayCallbackCheckHandler.postDelayed(() -> {
            AdLogger.logDebugTagged(TAG, "mDisplayCalled: " + mDisplayCalled);
            // Acts only if no impression has arrived and an activity is still available to start
            // the helper from.
            if (!mDisplayCalled && mActivity != null) {
                //主动打开处理白屏的Activity
                Intent intent = new Intent(mActivity, FullScreenAdHelperActivity.class);
                // CLEAR_TOP brings an existing instance of the helper activity to the top instead
                // of stacking another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("is_finish", true);
                startActivitySafely(mActivity, intent);
                //回调展示失败
                AdLogger.logDebugTagged(TAG, "Ad display failed for " + mAdUnitId + ", error info: Ads black screen or white screen, forced to close.");
                if (mAdListener != null) {
                    // Sent straight to the client, bypassing the internal listener, so the reload
                    // flags do not suppress it and no show-failed report is sent.
                    mAdListener.onAdDisplayFailed(mAdUnitId, "Ads black screen or white screen, forced to close.");
                }
                AppLovinSdkWrapper.disableCoreSdkFlag(mActivity);
            }
        }, checkTime);
    }

    /**
     * Does nothing for a null intent; the activity itself must be non-null.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        activity.startActivity(intent);
    }
}
