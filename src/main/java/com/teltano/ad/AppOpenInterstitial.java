/*
 * Uses an interstitial from OxInterstitialAdHelper as an app-open ad shown when the app returns to
 * the foreground. The constructor subscribes to process lifecycle events and starts the first
 * load. ON_STOP stamps the background time and ON_PAUSE cancels a pending show. ON_RESUME runs
 * canShowAd and, if the ad is ready, puts a loading overlay on screen, shows the ad one second
 * later and removes the overlay after 1.5 seconds. Load failures reschedule loadAd with
 * exponential backoff on the main-looper handler, and a close or a failed display starts the next
 * load.
 */
package com.teltano.ad;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.teltano.sugar.SugarActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class AppOpenInterstitial extends OpenAd implements LifecycleEventObserver {
    /**
     * Placement name passed both to showAd and to the not-ready limitation report.
     */
    private final static String PLACEMENT = "OpenAd";
    private final Handler mHandler;
    private final OxInterstitialAdHelper mInterstitialAd;
    private long mLastBackgroundTime = 0;
    private int mRetryCount;
    /**
     * Guards loadAd against overlapping requests; the load callbacks clear it.
     */
    private boolean mLoading;

    public AppOpenInterstitial(SugarActivity activity, String adUnitId) {
        mActivity = new WeakReference<SugarActivity>(activity);
        registerActivityLifecycleCallbacks();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        mHandler = new Handler(Looper.getMainLooper());
        mInterstitialAd = OxInterstitialAdHelper.createAd(activity, adUnitId);
        mInterstitialAd.setAdListener(mListener);
        loadAd();
    }

    private View showLoading() {
        SugarActivity activity = mActivity.get();
        if (activity == null) return null;

        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            // The overlay layout comes from this manifest meta-data key; a missing key gives 0, so
            // no overlay is added, and then ON_RESUME schedules no show at all.
            int layoutId = appInfo.metaData.getInt("com.snebula.open_ad_loading");
            if (layoutId == 0) return null;

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent; the full-screen centered params below are applied when it
            // is added to the root layout.
            View view = inflater.inflate(layoutId, null);
            ViewGroup parent = activity.getRootLayout();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            parent.addView(view, lp);
            return view;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private int canShowAd() {
        long minInterval = getBackgroundInterval();
        if (minInterval < 0) {
            return OpenAdRestrictedReason.OpenAdShortIntervalRestricted.ordinal();
        }

        long now = System.currentTimeMillis();
        if (now - mLastBackgroundTime < minInterval * 1000) {
            debug("background time is less than 3 seconds, don't show");
            return OpenAdRestrictedReason.OpenAdShortIntervalRestricted.ordinal();
        }

        // Unlike the AdMob variant, this reads the weakly held activity and reports a missing or
        // hidden activity as OpenAdBackgroundRestricted.
        SugarActivity activity = mActivity.get();
        if (activity == null || !activity.isVisible() || !activity.isOpenAdAllowed()) {
            debug("activity is not in foreground");
            return OpenAdRestrictedReason.OpenAdBackgroundRestricted.ordinal();
        }

        return SugarAds.canShowOpenAd();
    }

    @Override
    protected void destroyAd() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.destroyAd();
    }

    void loadAd() {
        debug("loadAd");
        if (mLoading) {
            debug("still loading, ignore");
            return;
        }
        mLoading = true;
        // Cancels any scheduled retry so that it cannot fire a second load.
        mHandler.removeCallbacks(mLoadAd);
        mInterstitialAd.loadAd();
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        debug("onStateChanged:" + event);
        if (event == Lifecycle.Event.ON_STOP) {
            mLastBackgroundTime = System.currentTimeMillis();
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            // Leaving before the one-second delay elapses cancels the pending show; the overlay
            // removal is not cancelled and still runs.
            mHandler.removeCallbacks(mShowInterstitialAd);
        } else if (event == Lifecycle.Event.ON_RESUME) {
            if (mInterstitialAd == null) return;
            int reason = canShowAd();
            if (reason != OpenAdRestrictedReason.OpenAdPass.ordinal()) {
                reportOpenAdRestricted(reason);
                return;
            }

            if (mInterstitialAd.isReady()) {
                View loading = showLoading();
                // Without an overlay nothing is scheduled, and the loaded ad stays cached for a
                // later resume.
                if (loading != null) {
                    mHandler.postDelayed(mShowInterstitialAd, 1000);

                    // The overlay is taken down 1500 ms after resume, half a second after the show
                    // call.
                    mHandler.postDelayed(() -> {
                        ViewGroup parent = (ViewGroup) loading.getParent();
                        parent.removeView(loading);
                    }, 1500);
                }
            } else {
                // Tells the SDK that a show was skipped because no ad had loaded.
                mInterstitialAd.onClientShowingLimitation(PLACEMENT, "Ad Not Ready");
            }
        }
    }

    private final Runnable mShowInterstitialAd = new Runnable() {
        @Override
        public void run() {
            if (mInterstitialAd == null) return;
            mInterstitialAd.showAd(PLACEMENT);
        }
    };

    /**
     * Kept as a single Runnable instance so that removeCallbacks in loadAd can cancel a posted
     * retry.
     */
    private final Runnable mLoadAd = () -> loadAd();

    private InterstitialAdListener mListener = new InterstitialAdListener() {
        @Override
        public void onAdDisplayed() {
            debug("onAdDisplayed");
            notifyOpenAdShowing();
        }

        @Override
        public void onAdDisplayFailed(String adUnitId, String description) {
            debug("onAdDisplayFailed:" + description);
            // Requests a replacement after a failed display.
            loadAd();
        }

        @Override
        public void onAdLoadFailed(String adUnitId, String description) {
            debug("onAdFailedToLoad:" + description);
            mLoading = false;
            mRetryCount++;
            // The delay is 2^min(6, retries) seconds: 2 s after the first failure, then 4 s and 8
            // s, capped at 64 s from the sixth failure on.
            long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mRetryCount)));
            debug("schedule retry after: " + delay + " ms");
            mHandler.postDelayed(mLoadAd, delay);
        }

        @Override
        public void onAdLoaded() {
            debug("onAdLoaded");
            mLoading = false;
            // A success resets the backoff, so the next failure waits 2 s again.
            mRetryCount = 0;
        }

        @Override
        public void onAdClosed() {
            debug("onAdClosed");
            notifyOpenAdClosed();
            // The next ad starts loading as soon as the current one closes.
            loadAd();
        }
    };

    private static void debug(String msg) {
    }
}
