// Stand-in helper, not a Google Mobile Ads class: the blank full-screen ad behind the InterstitialAd, RewardedAd and AppOpenAd stand-ins, and the switches only tests set.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public abstract class StandInAd {
    private static long testValueMicros;
    private static boolean testLoadFails;
    static boolean testClicks;

    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};
    private OnPaidEventListener paidListener;

    // Tests only: what each shown ad earns, in micros (default 0).
    public static void setTestValueMicros(long valueMicros) {
        testValueMicros = valueMicros;
    }

    // Tests only: makes the loads that follow fail (default: they succeed).
    public static void setTestLoadFails(boolean fails) {
        testLoadFails = fails;
    }

    // Tests only: the user clicks each ad once it is shown (default: no clicks).
    public static void setTestClicks(boolean clicks) {
        testClicks = clicks;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    // Runs loaded, or failed with a no-fill error when a test made loads fail, on the main looper.
    public static void whenLoaded(Runnable loaded, Consumer<LoadAdError> failed) {
        post(() -> {
            if (testLoadFails) {
                failed.accept(new LoadAdError(3, "No ad to show.", "com.google.android.gms.ads"));
            } else {
                loaded.run();
            }
        });
    }

    public static void paid(OnPaidEventListener listener) {
        if (listener != null) {
            listener.onPaidEvent(new AdValue(0, testValueMicros));
        }
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return paidListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    // Shows the blank ad, runs reward (if any), and closes the ad right after.
    protected void showAd(Runnable reward) {
        post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            paid(paidListener);
            if (testClicks) {
                callback.onAdClicked();
            }
            if (reward != null) {
                reward.run();
            }
            post(() -> callback.onAdDismissedFullScreenContent());
        });
    }
}
