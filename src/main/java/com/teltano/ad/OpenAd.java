/*
 * Holds one static app-open ad, built by initialize from the remote config value "ad_open": 0
 * builds an AdMobAppOpenAd from the "openAd" unit id, 1 builds an AppOpenInterstitial from
 * "max_open_inter". Any other value, or an empty id, leaves the held instance as it was. The base
 * class gives subclasses shared helpers: an application lifecycle callback that tears the ad down
 * when the tracked activity is destroyed, the remote background interval, native show/close
 * notifications, and restriction reporting to Stats. registerActivityLifecycleCallbacks and
 * destroyAd both read mActivity, so it must still reference a live activity when either runs.
 */
package com.teltano.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.teltano.stats.Stats;
import com.teltano.sugar.SugarActivity;

import java.lang.ref.WeakReference;

/**
 * Manages all open app ads
 */
public class OpenAd {
    private static final String REMOTE_KEY_BG_INTERVAL = "ad_open_bg_interval";
    private static final String REMOTE_KEY_OPEN_AD = "ad_open";
    private static final int OPEN_AD_ADMOB = 0;
    private static final int OPEN_AD_INTERSTITIAL = 1;
    /**
     * Restriction reasons that reportOpenAdRestricted looks up by ordinal, so the order of these
     * constants is part of the contract with callers: reason 2 reports "haddialog", and reordering
     * changes every reported name.
     */
    public enum OpenAdRestrictedReason {
        OpenAdPass("pass"),
        OpenAdShortIntervalRestricted("shortinterval"),
        OpenAdHadDialogInTopRestricted("haddialog"),
        OpenAdNoFinishedRestricted("nofinished"),
        OpenAdOthersRestricted("others"),
        OpenAdBackgroundRestricted("background"),
        OpenAdGameAdIntervalRestricted("adinterval"),
        OpenAdJumpToStoreToRate("jumptostorerate");

        String name;

        OpenAdRestrictedReason(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Single shared ad, replaced by initialize and set to null by destroyAd.
     */
    private static OpenAd instance;

    public static void initialize(SugarActivity context, AdConfig config) {
        long openAdType = FirebaseRemoteConfig.getInstance().getLong(REMOTE_KEY_OPEN_AD);
        if (openAdType == OPEN_AD_ADMOB) {
            String adUnitId = config.getString("openAd");
            if (!TextUtils.isEmpty(adUnitId)) {
                instance = new AdMobAppOpenAd(context, adUnitId);
            }
        } else if (openAdType == OPEN_AD_INTERSTITIAL) {
            String adUnitId = config.getString("max_open_inter");
            if (!TextUtils.isEmpty(adUnitId)) {
                instance = new AppOpenInterstitial(context, adUnitId);
            }
        }
    }

    protected WeakReference<SugarActivity> mActivity;
    protected Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

    /**
     * Unregisters the callback before clearing both references, so the callback can't fire again
     * after the static instance is gone.
     */
    protected void destroyAd() {
        SugarActivity activity = mActivity.get();
        Application application = activity.getApplication();
        application.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        mLifecycleCallbacks = null;
        instance = null;
    }

    protected long getBackgroundInterval() {
        return FirebaseRemoteConfig.getInstance().getLong(REMOTE_KEY_BG_INTERVAL);
    }

    /**
     * The native close callback is handed to the global activity's sendGLAction rather than called
     * here; with no global activity the notification is dropped.
     */
    protected void notifyOpenAdClosed() {
        BaseAdActivity activity = SugarActivity.gActivity;
        if (activity == null) {
            return;
        }
        activity.sendGLAction(new Runnable() {
            @Override
            public void run() {
                OpenAd.onOpenAdClosed();
            }
        });
    }

    /**
     * Unlike the close notification, this calls the native method directly on the current thread.
     */
    protected void notifyOpenAdShowing() {
        onOpenAdShowing();
    }

    protected void registerActivityLifecycleCallbacks() {
        mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Only the destruction of the activity this ad was built for triggers teardown;
                // other activities are compared by identity and ignored.
                SugarActivity sugarActivity = mActivity.get();
                if (sugarActivity == activity) {
                    destroyAd();
                }
            }
        };
        SugarActivity activity = mActivity.get();
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    /**
     * Indexes the enum by ordinal, so a reason outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException instead of reporting.
     */
    protected void reportOpenAdRestricted(int reason) {
        Bundle bundle = new Bundle();
        bundle.putString("state", OpenAdRestrictedReason.values()[reason].getName());
        Stats.onEvent("Ad_Open_restricted", bundle);
    }

    private static native void onOpenAdClosed();
    private static native void onOpenAdShowing();
}
