/*
 * Rewarded-ad counterpart of the interstitial flow: startLoadAd creates the mediated helper and
 * registers an SNebulaAds fallback listener, and loadAd then keeps an ad loading. show tries the
 * mediated ad, then the fallback, and otherwise reports failure to the provider. mLoading blocks
 * overlapping loads and is cleared by load callbacks or by a 60-second timeout. Retries after
 * failure go through the single mRetryLoadRunnable, and each close or failed display starts a new
 * load.
 */
package com.teltano.ad;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.rewarded.AdReward;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.adsdk.android.ads.rewarded.RewardedAdListener;
import com.snebula.ads.AdFormat;
import com.snebula.ads.SNAdListener;
import com.snebula.ads.SNebulaAds;

import java.util.concurrent.TimeUnit;

public class OxRewarded extends RewardedAdListener {
    private OxAdProvider mProvider;
    private OxRewardedAdHelper mRewardedAd;
    private Handler mHandler;

    /**
     * Reusing one Runnable instance lets loadAd remove exactly these pending retries without
     * clearing other posts.
     */
    private Runnable mRetryLoadRunnable = this::loadAd;
    private int mRetryCount;
    private boolean mLoading;
    private Runnable mResetLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            mLoading = false;
        }
    };

    OxRewarded(OxAdProvider provider) {
        mProvider = provider;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every call cancels the pending timeout, and setting true re-arms it, so a load whose
     * callback never arrives cannot block loading for more than 60 seconds.
     */
    private void setLoading(boolean loading) {
        mLoading = loading;
        mHandler.removeCallbacks(mResetLoadingRunnable);
        if (mLoading) {
            // 60 seconds timeout
            mHandler.postDelayed(mResetLoadingRunnable, 60 * 1000);
        }
    }

    private static void debug(String s) {
    }

    boolean isReady() {
        return (mRewardedAd != null && mRewardedAd.isReady())
                || SNebulaAds.isReady();
    }

    void loadAd() {
        if (mRewardedAd == null) {
            debug("rewarded not init yet");
            return;
        }
        if (mLoading) {
            debug("still loading, ignore");
            return;
        }
        // clear callbacks
        mHandler.removeCallbacks(mRetryLoadRunnable);
        setLoading(true);
        mRewardedAd.loadAd();
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();

        debug("onAdHidden");
        mProvider.notifyRewardAdClose();

        // preload next
        loadAd();
    }

    @Override
    public void onAdDisplayFailed(String adUnitId, String errorMessage) {
        debug("onAdDisplayFailed:" + errorMessage);
        mProvider.notifyRewardAdFailed();

        // show failed, clear loading and load new ad after 1 second
        setLoading(false);
        debug("schedule loadAd after 1s");
        // A display failure retries after a fixed second without touching the retry count.
        mHandler.postDelayed(mRetryLoadRunnable, 1000);
    }

    @Override
    public void onAdDisplayed() {
        debug("onAdDisplayed");
        mProvider.notifyRewardAdShowing();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, String errorMessage) {
        debug("onAdFailedToLoad:" + errorMessage);
        setLoading(false);

        // schedule a retry
        long delay = (2 << (mRetryCount % 6));
        // Delay is 2 << (count % 6) seconds: 2, 4, 8, 16, 32, 64, then back to 2 on the seventh
        // consecutive failure; the count is advanced after scheduling and reset by onAdLoaded.
        delay = TimeUnit.SECONDS.toMillis(delay);
        debug("schedule retry after: " + delay + " ms");
        mHandler.postDelayed(mRetryLoadRunnable, delay);
        mRetryCount++;
    }

    @Override
    public void onAdLoaded() {
        mRetryCount = 0;
        setLoading(false);
    }

    @Override
    public void onRewardedVideoCompleted() {
        debug("onRewardedVideoCompleted");
    }

    @Override
    public void onRewardedVideoStarted() {
        debug("onRewardedVideoStarted");
    }

    @Override
    public void onUserRewarded(AdReward adReward) {
        debug("onUserRewarded");
        // The reward is reported here for mediated ads; the fallback listener reports it on close
        // instead.
        mProvider.notifyRewardAdFinish();
    }

    /**
     * notifyRewardAdStarted fires right after a show request to either source, before any display
     * callback; with no ad ready the provider gets notifyRewardAdFailed instead.
     */
    void show(String placement) {
        if (mRewardedAd == null) {
            debug("Ad not initialized yet");
            mProvider.trackSdkNotInited("rewarded", placement);
            // continue to show reward ad
        }
        if (mRewardedAd != null && mRewardedAd.isReady()) {
            mRewardedAd.showAd(placement);
            // notify ad started
            mProvider.notifyRewardAdStarted();
        } else if (SNebulaAds.isReady()){
            SNebulaAds.showRewarded(mProvider.getActivity(), placement);
            // notify ad started
            mProvider.notifyRewardAdStarted();
        } else {
            if (mRewardedAd != null) {
                mRewardedAd.onClientShowingLimitation(placement, "Ad Not Ready");
            }
            mProvider.notifyRewardAdFailed();
        }
    }

    void startLoadAd() {
        if (mRewardedAd != null) {
            debug("already started");
            return;
        }

        String unitId = mProvider.getRewardId();
        if (TextUtils.isEmpty(unitId)) {
            debug("missing rewarded id");
            return;
        }

        mRewardedAd = OxRewardedAdHelper.createAd(mProvider.getActivity(), unitId);
        mRewardedAd.setAdListener(this);
        SNebulaAds.addListener(AdFormat.Rewarded, new SNAdListener() {
            @Override
            public void onAdClosed() {
                // The fallback listener has no reward callback here, so closing reports finish and
                // close together.
                mProvider.notifyRewardAdFinish();
                mProvider.notifyRewardAdClose();
            }

            @Override
            public void onAdDisplayed() {
                mProvider.notifyRewardAdShowing();
            }
        });

        loadAd();
    }
}
