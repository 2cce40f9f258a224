/*
 * Base ad provider that forwards ad events to native code and supplies do-nothing defaults for the
 * rest of the ad API. Most notify methods get the activity through a weak reference, return
 * quietly if it is gone, and hand a runnable to sendGLAction, which runs the native callback on
 * the GL thread once the activity is visible and focused. Subclasses override the query, banner
 * and show methods; the defaults report no ad ready, no banner and zero values.
 */
package com.teltano.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.teltano.sugar.SugarActivity;

import java.lang.ref.WeakReference;

public class AdProvider {
    /**
     * Held weakly so the provider does not keep a finished activity alive; every notify method
     * checks it for null.
     */
    protected WeakReference<SugarActivity> mActivity;
    protected Handler mHandler;

    public AdProvider(SugarActivity activity) {
        mActivity = new WeakReference<SugarActivity>(activity);
        mHandler = new Handler(Looper.getMainLooper());
    }

    protected SugarActivity getActivity() {
        return mActivity.get();
    }

    protected void notifyInterstitialClosed() {
        BaseAdActivity activity = getActivity();
        if (activity == null) return;
        activity.sendGLAction(new Runnable() {
            @Override
            public void run() {
                onInterstitialClosed();
            }
        });
    }

    protected void notifyInterstitialShowing() {
        // Unlike the other notify methods, this one calls native code directly on the caller's
        // thread and skips both the activity check and sendGLAction.
        onInterstitialShowing();
    }

    protected void notifyRewardAdClose() {
        SugarActivity activity = getActivity();
        if (activity == null) return;
        // Notify the close 500 ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity was captured before the delay, so the action still goes to it even
                // if the weak reference has since been cleared.
                activity.sendGLAction(new Runnable() {
                    @Override
                    public void run() {
                        onRewardAdClosed();
                    }
                });
            }
        }, 500);
    }

    protected void notifyRewardAdFailed() {
        BaseAdActivity activity = getActivity();
        if (activity == null) return;
        activity.sendGLAction(new Runnable() {
            @Override
            public void run() {
                onRewardAdFailed();
            }
        });
    }

    protected void notifyRewardAdFinish() {
        BaseAdActivity activity = getActivity();
        if (activity == null) return;
        activity.sendGLAction(new Runnable() {
            @Override
            public void run() {
                onRewardAdCompleted();
            }
        });
    }

    protected void notifyRewardAdShowing() {
        BaseAdActivity activity = getActivity();
        if (activity == null) return;
        activity.sendGLAction(new Runnable() {
            @Override
            public void run() {
                onRewardAdShowing();
            }
        });
    }

    protected void notifyRewardAdStarted() {
        BaseAdActivity activity = getActivity();
        if (activity == null) return;
        activity.sendGLAction(new Runnable() {
            @Override
            public void run() {
                onRewardAdStarted();
            }
        });
    }

    native private static void onRewardAdClosed();

    native private static void onRewardAdCompleted();

    native private static void onRewardAdFailed();

    native private static void onRewardAdStarted();

    native private static void onRewardAdShowing();


    native private static void onInterstitialShowing();

    native private static void onInterstitialClosed();

    /**
     * Native check telling whether an ad type value is a rewarded type; show relies on it.
     */
    native public static boolean isRewardAd(int type);

    public void initializeAds() {
    }

    public void setGameLevel(int level) {
    }

    public void enableShowGdpr() {
    }

    public boolean isSubjectToGDPR() {
        return false;
    }

    public void showGdprDialog(boolean reset) {
    }

    public int getBannerHeight(Activity activity) {
        return 0;
    }

    public void showDebugUI() {
    }
    public double getLTV() {
        return 0.0d;
    }

    public int getTop30Count() {
        return 0;
    }

    public boolean isBannerEnabled() {
        return false;
    }

    public boolean isInitialized() {
        return false;
    }

    public void hideBanner() {
    }

    public void showBanner() {
    }

    public String getAdDebugInfo(Activity activity) {
        return "";
    }

    public void tempHideBanner() {
    }

    public void cancelTempHideBanner() {
    }

    /**
     * By default no ad type is ever ready.
     */
    public boolean isReady(int adType) {
        return false;
    }

    /**
     * The default shows nothing: a rewarded request is reported back as failed, and any other type
     * gets no callback.
     */
    public void show(int adType, String placement) {
        if (isRewardAd(adType)) {
            notifyRewardAdFailed();
        }
    }
}
