// Stand-in for the part AppLovin MAX's MaxInterstitialAd and MaxRewardedAd share (the real SDK is not served here).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

abstract class FullscreenAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    /**
     * The load outcome comes from MaxError.loadFailure() rather than any network, and a null error
     * counts as a fill.
     */
    public void loadAd() {
        handler.post(() -> {
            MaxError error = MaxError.loadFailure();
            if (error != null) {
                loadedAd = null;
                listener.onAdLoadFailed(adUnitId, error);
            } else {
                loadedAd = new MaxAd(adUnitId, format, null);
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    // Nothing to render: the ad is displayed, pays, (rewards) and is hidden again.
    public void showAd(String placement, Activity activity) {
        if (loadedAd == null) {
            return;
        }
        loadedAd = null;
        MaxAd ad = new MaxAd(adUnitId, format, placement);
        handler.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            onShown(ad);
            listener.onAdHidden(ad);
        });
    }

    void onShown(MaxAd ad) {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loadedAd = null;
    }
}
