/*
 * AdMob implementation of the rewarded helper, which loads through RewardedAd.load and shows the
 * held ad. Both steps are moved onto the activity's UI thread. AdLoadCallback and
 * FullScreenCallback share state with it through the public rewardedAd and retryCount fields and
 * the package-private accessors for base-class fields. A ConnectivityMonitor registered in the
 * constructor cancels pending retries when the network drops and restarts loading when it returns
 * after failures. destroyAd unregisters the monitor and drops any pending retries.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AppNameProvider;
import com.adsdk.admob.ConnectivityMonitor;
import com.adsdk.admob.ThreadManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

public class AdMobRewardedAdHelper extends OxRewardedAdHelper {
    /**
     * Set by a successful load; cleared by a failed load, by dismissal and by destroyAd.
     */
    public RewardedAd rewardedAd;
    public final ConnectivityMonitor networkMonitor;
    /**
     * Number of consecutive failed loads; it sets the backoff delay in AdLoadCallback.
     */
    public int retryCount;
    
    public AdMobRewardedAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        this.networkMonitor = new ConnectivityMonitor(activity);
        this.networkMonitor.register(this::onNetworkChanged);
    }

    @Override
    public void loadAdInternal(String loadPlacement) {
        Activity activity = this.mActivity;
        if (activity == null) {
            return;
        }

        // requestAd runs on the UI thread, so the base bookkeeping and RewardedAd.load happen
        // there together.
        activity.runOnUiThread(() -> requestAd(loadPlacement));
    }

    @Override
    public void showAd(String placement) {
        Activity activity = this.mActivity;
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> showAdInternal(placement));
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public boolean isReady() {
        // Both a held ad and a live network are required, so an ad loaded earlier still counts as
        // not ready while the device is offline.
        return rewardedAd != null && AppNameProvider.isNetworkAvailable(mActivity);
    }

    @Override
    public void destroyAd() {
        rewardedAd = null;
        // Removes only the messages posted with this helper as token, which are the load retries
        // from AdLoadCallback.
        ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        networkMonitor.unregister();
        super.destroyAd();
    }

    // 供回调类访问父类的受保护成员
    String adUnitId() {
        return mAdUnitId;
    }

    String showPlacement() {
        return mShowPlacement;
    }

    long showingTimestamp() {
        return mShowingTimestamp;
    }

    long requestTimestamp() {
        return mRequestTimestamp;
    }

    long durationSince(long timestamp) {
        return getDuration(timestamp);
    }

    private void requestAd(String loadPlacement) {
        // The base call runs first so that mRequestTimestamp and mLoadPlacement are set before any
        // load callback measures a duration from them.
        super.loadAdInternal(loadPlacement);
        AdRequest adRequest = new AdRequest.Builder().build();
        // A new callback per request carries this request's placement into its retries.
        RewardedAd.load(mActivity, mAdUnitId, adRequest, new AdLoadCallback(this, loadPlacement));
    }

    private void showAdInternal(String placement) {
        // Checks run in order: network, readiness, memory limit. A missing network is reported
        // both as a limited show attempt and as a show failure. A not-ready ad is reported only as
        // a show attempt.
        if (!AppNameProvider.isNetworkAvailable(mActivity)) {
            clientInvokingShowAd(placement, "Network unavailable");
            reportShowFailure(placement, "Network unavailable");
            return;
        }

        if (!isReady()) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }

        // A memory-limited show is reported as memory-limited and as a show failure, without a
        // show-attempt event.
        if (OxRemoteConfigHelper.isMemoryLimitReached("rewarded")) {
            AdEventReporter.reportMemoryLimited("rewarded", mAdUnitId, placement);
            reportShowFailure(placement, "Memory limit reached");
            return;
        }

        // A null limitation records an unrestricted show attempt.
        clientInvokingShowAd(placement, null);
        // The base showAd starts the helper activity and the 10-second display check, and records
        // mShowPlacement, before the ad is actually shown.
        super.showAd(placement);

        // 延迟 100ms 后展示广告
        new Handler().postDelayed(this::showRewardedAd, 100);
    }

    private void onNetworkChanged(boolean available) {
        if (!available) {
            ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        } else if (retryCount != 0) {
            ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);
            if (mReload) {
                // Resetting lets the backoff start again at 2 s if this reload also fails.
                retryCount = 0;
                loadAdInternal(mLoadPlacement);
            }
        }
    }

    private void showRewardedAd() {
        // The ad may have been cleared during the 100 ms delay, in which case nothing is shown.
        if (rewardedAd != null) {
            rewardedAd.show(mActivity, this::onUserEarnedReward);
        }
    }

    private void onUserEarnedReward(RewardItem reward) {
        if (mInternalAdListener != null) {
            AdReward adReward = new AdReward();
            adReward.setAmount(reward.getAmount());
            // The reward type becomes the AdReward label.
            adReward.setLabel(reward.getType() );
            
            // Guards against rewardedAd having been cleared by the time the reward arrives.
            ResponseInfo responseInfo = rewardedAd != null ? rewardedAd.getResponseInfo() : null;
            String adapterClassName = responseInfo != null ? 
                responseInfo.getMediationAdapterClassName() : null;
            
            mInternalAdListener.onRewardEarned(adReward, mAdUnitId, mShowPlacement, adapterClassName, 
                null, 0, null, 0);
        }
    }

    public final void reportShowFailure(String placement, String reason) {
        if (mInternalAdListener != null) {
            ResponseInfo responseInfo = rewardedAd == null ? null : rewardedAd.getResponseInfo();
            String adapterClassName = responseInfo == null ? null :
                responseInfo.getMediationAdapterClassName();

            // The duration is measured from the load request, not from the start of showing.
            mInternalAdListener.onAdShowFailed(mAdUnitId, reason, placement, null, adapterClassName, null, 0, null, getDuration(mRequestTimestamp));
        }
    }
}
