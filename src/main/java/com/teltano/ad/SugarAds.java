/*
 * Static entry points that reach the current ad provider through the global activity. Calls that
 * change what is on screen (banner, ads, GDPR dialog, debug UI) are queued to the UI thread and
 * dropped when no activity exists. Queries run on the caller's thread and return "", 0 or false
 * when there is no activity or provider. The three native methods have their bodies outside Java.
 */
package com.teltano.ad;

import android.app.Activity;

import com.teltano.sugar.SugarActivity;

public class SugarAds {
    public static void enableShowGdpr() {
        runOnUiThread(() -> {
            AdProvider provider = getAdProvider();
            if (provider != null) {
                provider.enableShowGdpr();
            }});
    }

    public static String getAdDebugInfo() {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.getAdDebugInfo(SugarActivity.gActivity) : "";
    }

    public static double getAdLTV() {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.getLTV() : 0;
    }

    /**
     * Null when there is no global activity or the activity supplies no provider.
     */
    private static AdProvider getAdProvider() {
        BaseAdActivity activity = SugarActivity.gActivity;
        if (activity == null) {
            return null;
        } else {
            return activity.getAdProvider();
        }
    }

    public static int getAdTop30Count() {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.getTop30Count() : 0;
    }

    public static int getBannerHeight() {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.getBannerHeight(SugarActivity.gActivity): 0;
    }

    public static void hideBannerAd() {
        runOnUiThread(() -> {
            AdProvider provider = getAdProvider();
            if (provider != null) {
                provider.hideBanner();
            }});
    }

    /**
     * Declared native, so the body comes from a loaded native library; calling it before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    public static native int canShowOpenAd();

    public static native int getInstalledDays();

    public static native boolean isAdEnabled();

    public static boolean isAdReady(int adType) {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.isReady(adType) : false;
    }

    public static boolean isAdSdkInited() {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.isInitialized() : false;
    }

    public static boolean isSubjectToGDPR() {
        AdProvider provider = getAdProvider();
        return provider != null ? provider.isSubjectToGDPR() : false;
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and queues it
     * otherwise; with no activity the task is discarded.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = SugarActivity.gActivity;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Unlike the show and hide calls, this forwards directly on the calling thread.
     */
    public static void setGameLevel(int level) {
        AdProvider provider = getAdProvider();
        if (provider != null) {
            provider.setGameLevel(level);
        }
    }

    /**
     * The provider is looked up when the task runs on the UI thread, not when it is queued.
     */
    public static void showAd(int adType, String adPlacement) {
        runOnUiThread(() -> {
            AdProvider provider = getAdProvider();
            if (provider != null) {
                provider.show(adType, adPlacement);
            }});
    }

    public static void showAdDebugUI() {
        runOnUiThread(() -> {
            AdProvider provider = getAdProvider();
            if (provider != null) {
                provider.showDebugUI();
            }});
    }

    public static void showBannerAd() {
        runOnUiThread(() -> {
            AdProvider provider = getAdProvider();
            if (provider != null) {
                provider.showBanner();
            }});
    }

    public static void showGdprDialog(boolean reset) {
        runOnUiThread(() -> {
            AdProvider provider = getAdProvider();
            if (provider != null) {
                provider.showGdprDialog(reset);
            }});
    }
}
