/*
 * Loads an AdMob app-open ad and shows it when the whole app comes back to the foreground. The
 * constructor registers the object as a process lifecycle observer and starts the first fetch,
 * either at once or after MobileAds initialization reports back. ON_STOP records the background
 * time, ON_START refetches when no fresh ad is held, and ON_RESUME runs canShowAd and then either
 * shows the cached ad or reports the restriction reason. Failed loads retry through a main-looper
 * handler message with growing delays, and a dismissal or a failed show drops the ad and fetches a
 * replacement.
 */
package com.teltano.ad;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.teltano.stats.Stats;
import com.teltano.sugar.SugarActivity;

import java.lang.ref.WeakReference;

public class AdMobAppOpenAd extends OpenAd implements LifecycleEventObserver {
    private final static String LOG_TAG = "OpenAds";
    final private static int MAX_RETRY_COUNT = 3;
    /**
     * An ad loaded at least this long ago (four hours) counts as expired in isExpired.
     */
    final private static long EXPIRE_MILLISECONDS = 4 * 3600 * 1000L;
    final private static int MSG_RETRY_FETCH_AD = 1;

    private final String mUnitId;
    private AppOpenAd mAd = null;
    private long mLastAdLoadTime = 0;
    private long mLastBackgroundTime = 0;
    /**
     * Set while a load request is in flight so fetchAd does not start a second one; both load
     * callbacks clear it.
     */
    private boolean mLoading = false;
    /**
     * Counts failed loads since the last success; only onAdLoaded resets it.
     */
    private int mRetryCount = 0;
    private final Application mApp;
    private Handler mHandler;

    public AdMobAppOpenAd(SugarActivity activity, String unitId) {
        mActivity = new WeakReference<SugarActivity>(activity);
        mApp = activity.getApplication();
        mUnitId = unitId;
        // Retry messages run fetchAd on the main looper; any other message code is reported as
        // unhandled.
        mHandler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == MSG_RETRY_FETCH_AD) {
                fetchAd();
                return true;
            }
            return false;
        });
        registerActivityLifecycleCallbacks();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // When the mediation check passes, the fetch starts at once without initializing the SDK
        // here; otherwise mediation adapters are kept from initializing and the fetch waits for
        // the initialize callback, which mutes ads first.
        if (OxAdProvider.isAdmobMediation(mApp)) {
            fetchAd();
        } else {
            MobileAds.disableMediationAdapterInitialization(mApp);
            MobileAds.initialize(mApp, status -> {
                setMute();
                fetchAd();
            });
        }
    }

    /**
     * Returns an OpenAdRestrictedReason ordinal; the ON_RESUME handler shows the ad only when it
     * equals OpenAdPass.
     */
    private int canShowAd() {
        long minInterval = getBackgroundInterval();
        // A negative interval blocks showing altogether.
        if (minInterval < 0) {
            return OpenAdRestrictedReason.OpenAdShortIntervalRestricted.ordinal();
        }

        long now = System.currentTimeMillis();
        // The interval is in seconds: with 3, returning 2500 ms after ON_STOP gives 2500 < 3000
        // and is restricted, while 3500 ms passes.
        if (now - mLastBackgroundTime < minInterval * 1000) {
            debug("background time is less than 3 seconds, don't show");
            return OpenAdRestrictedReason.OpenAdShortIntervalRestricted.ordinal();
        }

        // Reads the static current activity rather than the weakly held mActivity.
        SugarActivity activity = SugarActivity.gActivity;
        if (activity == null || !activity.isVisible() || !activity.isOpenAdAllowed()) {
            debug("activity is not in foreground");
            return OpenAdRestrictedReason.OpenAdOthersRestricted.ordinal();
        }

        // The final decision comes from the app-wide SugarAds check, which also returns a reason
        // ordinal.
        return SugarAds.canShowOpenAd();
    }

    private void fetchAd() {
        debug("fetch ad");
        if (SugarAds.isAdEnabled()) {
            // A fresh cached ad or an in-flight load makes this a no-op, so repeated ON_START
            // events and retries do not stack requests.
            if (isAdAvailable()) {
                debug("already have an ad, ignore");
                return;
            }
            if (mLoading) {
                debug("Still in loading, ignore");
                return;
            }

            mLoading = true;
            // Drops any pending retry so that a direct fetch and a scheduled one do not both run.
            mHandler.removeMessages(MSG_RETRY_FETCH_AD);

            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(mApp,
                    mUnitId,
                    request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    mLoadCallback);
        } else {
            debug("user paid remove ad, ignore");
        }
    }

    private boolean isAdAvailable() {
        return (mAd != null) && !isExpired();
    }

    private boolean isExpired() {
        return System.currentTimeMillis() - mLastAdLoadTime >= EXPIRE_MILLISECONDS;
    }

    private void setMute() {
        try {
            MobileAds.setAppMuted(true);
        } catch (Exception e) {
            debug("Admob setMute failed:" + e.getMessage());
        }
    }

    private void showAd() {
        SugarActivity activity = SugarActivity.gActivity;
        if (activity == null) {
            return;
        }

        // An absent or expired ad is skipped silently; a replacement comes from ON_START or the
        // show callbacks.
        if (!isAdAvailable()) return;

        debug("Will show ad");
        // The callback is attached before show so that dismissal and show failure reach
        // mShowCallback.
        mAd.setFullScreenContentCallback(mShowCallback);
        mAd.show(activity);
        Stats.onEvent("Ad_open_show");
    }

    @Override
    protected void destroyAd() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.destroyAd();
    }

    private AppOpenAd.AppOpenAdLoadCallback mLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(AppOpenAd appOpenAd) {
            debug("onAdLoaded");
            mLoading = false;
            mRetryCount = 0;
            mAd = appOpenAd;
            mLastAdLoadTime = System.currentTimeMillis();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            debug("onAdFailedToLoad:" + loadAdError);
            mLoading = false;
            // The check uses the count before the increment, so retries are scheduled at 10, 20
            // and 30 seconds; a fourth failure schedules none, and because the count resets only
            // on success, later failures schedule none either.
            if (mRetryCount++ < MAX_RETRY_COUNT) {
                mHandler.sendEmptyMessageDelayed(MSG_RETRY_FETCH_AD, mRetryCount * 10 * 1000);
            }
        }
    };

    private FullScreenContentCallback mShowCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            debug("onAdDismissedFullScreenContent");
            notifyOpenAdClosed();
            // Clearing the ad makes isAdAvailable false, so the fetchAd below loads a replacement
            // instead of returning early.
            mAd = null;

            fetchAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            debug("onAdFailedToShowFullScreenContent:" + adError);
            mAd = null;
            fetchAd();
        }

        @Override
        public void onAdImpression() {
            debug("onAdImpression");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            debug("onAdShowedFullScreenContent");
            Stats.onEvent("Ad_open_showing");
            notifyOpenAdShowing();
        }
    };

    @Override
    public void onStateChanged(@NonNull LifecycleOwner owner, @NonNull Lifecycle.Event event) {
        debug("onStateChanged:" + event);
        if (event == Lifecycle.Event.ON_START) {
            if (!isAdAvailable()) {
                fetchAd();
            }
        } else if (event == Lifecycle.Event.ON_RESUME) {
            // Both outcomes are recorded: a pass shows the ad and logs a request, and any other
            // reason is reported.
            int reason = canShowAd();
            if (reason == OpenAdRestrictedReason.OpenAdPass.ordinal()) {
                showAd();
                Stats.onEvent("Ad_open_request");
            } else {
                reportOpenAdRestricted(reason);
            }
        } else if (event == Lifecycle.Event.ON_STOP) {
            // Marks when the app went to the background; canShowAd measures the interval from this
            // time.
            mLastBackgroundTime = System.currentTimeMillis();
        }
    }

    /**
     * Does nothing, so every debug call in this class is silent.
     */
    private static void debug(String msg) {
    }
}
