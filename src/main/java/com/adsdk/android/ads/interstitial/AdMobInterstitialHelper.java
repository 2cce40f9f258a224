/*
 * Loads and shows AdMob interstitials on the UI thread, keeping the current loaded ad in a field
 * that the load and full-screen callbacks set and clear. A load goes through loadAdInternal to
 * loadInterstitial, which runs superclass bookkeeping and passes a new InterstitialLoadCallback to
 * InterstitialAd.load. That callback stores the ad, retries failures with backoff and installs
 * InterstitialFullScreenCallback for show events. Showing checks network, readiness and memory
 * limit, then displays the ad 100 ms later. A connectivity monitor drops pending retries when the
 * network goes and reloads when it returns, and destroyAd unregisters it and cancels those
 * retries.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.admob.AdEventReporter;
import com.adsdk.admob.AppNameProvider;
import com.adsdk.admob.ConnectivityMonitor;
import com.adsdk.admob.ThreadManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdMobInterstitialHelper extends OxInterstitialAdHelper {

    /**
     * Set by InterstitialLoadCallback.onAdLoaded and cleared on load failure, on dismissal and in
     * destroyAd; being non-null is half of the isReady check.
     */
    public InterstitialAd interstitialAd;
    
    // Retry counter for failed loads
    public int loadRetryCount = 0;
    
    /**
     * Registered in the constructor; destroyAd is the only place that unregisters it.
     */
    public final ConnectivityMonitor connectivityMonitor;
    
    public AdMobInterstitialHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
        
        // Initialize connectivity monitor
        connectivityMonitor = new ConnectivityMonitor(activity);
        connectivityMonitor.register(this::onConnectivityChanged);
    }

    @Override
    public void destroyAd() {
        // Clearing the ad first makes isReady false and turns a pending delayed showLoadedAd into
        // a no-op.
        interstitialAd = null;

        // 清理 Handler 中待執行的 postDelayed callbacks
        ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);

        // 清理連線監聽器
        connectivityMonitor.unregister();

        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // A loaded ad is not enough on its own: with no network the helper reports not ready.
        return interstitialAd != null &&
                AppNameProvider.isNetworkAvailable(mActivity);
    }

    @Override
    public void loadAdInternal(String placement) {
        // Guard against null Activity
        if (mActivity == null) return;

        // runOnUiThread runs the load at once when already on the UI thread and queues it
        // otherwise, so retries posted from handlers end up on the same path.
        mActivity.runOnUiThread(() -> loadInterstitial(placement));
    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String placement) {
        // Guard against null Activity
        if (mActivity == null) return;

        mActivity.runOnUiThread(() -> showInterstitial(placement));
    }
    
    private void loadInterstitial(String placement) {
        // Superclass bookkeeping runs before the request is issued, so it always precedes any load
        // callback for this request.
        super.loadAdInternal(placement);

        AdRequest adRequest = new AdRequest.Builder().build();
        
        // A new callback per request carries this placement, so a retry it schedules reloads for
        // the same placement.
        InterstitialAd.load(mActivity, mAdUnitId, adRequest, new InterstitialLoadCallback(this, placement));
    }

    private void showInterstitial(String placement) {
        // Offline is reported both as a client show call and as a show failure, while the
        // not-ready case below only records the client call and fires no onAdShowFailed.
        if (!AppNameProvider.isNetworkAvailable(mActivity)) {
            clientInvokingShowAd(placement, "Network unavailable");
            reportFailure(placement, "Network unavailable");
            return;
        }

        if (!isReady()) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        
        // Memory limit check
        if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
            // A memory-limited show skips clientInvokingShowAd and is reported as a memory event
            // and as a show failure.
            AdEventReporter.reportMemoryLimited("interstitial", mAdUnitId, placement);
            reportFailure(placement, "Memory limit reached");
            return;
        }

        // Record what the client is trying to show
        clientInvokingShowAd(placement, null);

        // Superclass show bookkeeping runs before the ad is displayed, so it precedes
        // onAdShowedFullScreenContent.
        super.showAd(placement);

        // 延遲 100ms 後再 show
        new Handler().postDelayed(this::showLoadedAd, 100);
    }

    /**
     * On loss, retries posted with this helper as token are dropped. On recovery, only a helper
     * with at least one failed load acts: it drops the scheduled backoff and, if reloading is on,
     * resets the counter and loads now. Example: after three failures the next retry would wait
     * 2^3 = 8 s; reconnecting loads at once with the count back at 0.
     */
    private void onConnectivityChanged(boolean isNetworkAvailable) {
        if (!isNetworkAvailable) {
            // 網路斷開時停止重試
            ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);
        } else if (loadRetryCount != 0) {
            // 網路恢復時重置重試計數器並立即重試
            ThreadManager.getInstance().getMainHandler().removeCallbacksAndMessages(this);
            if (mReload) {
                loadRetryCount = 0;
                loadAdInternal(mLoadPlacement);
            }
        }
    }

    /**
     * The null check covers destroyAd or dismissal during the 100 ms between the show checks and
     * this call.
     */
    private void showLoadedAd() {
        if (interstitialAd != null) {
            interstitialAd.show(mActivity);
        }
    }


    // For the callback classes, which can't read the protected fields of BaseAdController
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

    public final void reportFailure(String placement, String errorMessage) {
        if (mInternalAdListener != null) {
            // The adapter name is reported only when an ad with response info is held; otherwise
            // it is null.
            String adapterClassName = interstitialAd == null ? null : interstitialAd.getResponseInfo() == null ? null : interstitialAd.getResponseInfo().getMediationAdapterClassName();
            mInternalAdListener.onAdShowFailed(mAdUnitId, errorMessage, placement, null,
                    adapterClassName,
                    null, 0, null,
                    getDuration(mRequestTimestamp));
        }
    }
}
