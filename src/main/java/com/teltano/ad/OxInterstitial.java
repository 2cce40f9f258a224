/*
 * Loads and shows interstitials through a mediated helper, falling back to SNebulaAds when the
 * helper has no ad ready, and reports showing and closing to the provider for both sources.
 * startLoadAd must run first, because loadAd returns without loading until the helper exists. A
 * loading flag prevents overlapping loads, failed loads retry with growing delays on a main-thread
 * handler, and each close or failed display triggers a fresh load.
 */
package com.teltano.ad;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.snebula.ads.AdFormat;
import com.snebula.ads.SNAdListener;
import com.snebula.ads.SNebulaAds;

import java.util.concurrent.TimeUnit;

class OxInterstitial extends InterstitialAdListener {
    private OxAdProvider provider;
    private OxInterstitialAdHelper interstitialAd;
    private int retryCount;
    private Handler handler;

    private boolean loading;

    OxInterstitial(OxAdProvider provider) {
        this.provider = provider;
        handler = new Handler(Looper.getMainLooper());
    }

    private static void debug(String s) {
    }

    /**
     * Ready if either the mediated helper or the SNebulaAds fallback has an ad.
     */
    boolean isReady() {
        return (interstitialAd != null && interstitialAd.isReady())
                || SNebulaAds.isReady();
    }

    void loadAd() {
        if (interstitialAd == null) {
            debug("interstitial not init yet");
            return;
        }
        if (loading) {
            debug("still loading, ignore");
            return;
        }
        loading = true;
        // Drops any pending scheduled retry so only this load is in flight.
        handler.removeCallbacksAndMessages(null);
        interstitialAd.loadAd();
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // preload next ad
        provider.notifyInterstitialClosed();
        loadAd();
    }

    @Override
    public void onAdDisplayFailed(String adUnitId, String errorMessage) {
        debug("onAdDisplayFailed:" + errorMessage);

        // set loading flag to false to load a new ad after 1 second
        loading = false;
        debug("schedule loadAd after 1s");
        // After a display failure the retry count is left unchanged and the next load waits a
        // fixed second.
        handler.postDelayed(this::loadAd, 1000);
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        provider.notifyInterstitialShowing();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, String errorMessage) {
        debug("onAdFailedToLoad:" + errorMessage);
        loading = false;

        // schedule a retry
        long delay = (long) Math.pow(2, Math.min(6, ++retryCount));
        // Exponential backoff capped at 64 s: retryCount is incremented before use, so successive
        // failures wait 2, 4, 8, 16, 32 and 64 s, then stay at 64 s until onAdLoaded resets the
        // count.
        delay = TimeUnit.SECONDS.toMillis(delay);
        debug("schedule retry after: " + delay + " ms");
        handler.postDelayed(this::loadAd, delay);
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        loading = false;
        retryCount = 0;
    }

    /**
     * Tries the mediated ad first, then SNebulaAds; if neither is ready, the limitation is
     * reported through the helper when it exists, and otherwise only the not-initialized tracking
     * has happened.
     */
    void show(String placement) {
        if (interstitialAd == null) {
            debug("Ad not initialized yet");
            provider.trackSdkNotInited("interstitial", placement);
        }
        if (interstitialAd != null && interstitialAd.isReady()) {
            interstitialAd.showAd(placement);
        } else if (SNebulaAds.isReady()) {
            SNebulaAds.showInterstitial(provider.getActivity(), placement);
        } else {
            if (interstitialAd != null) {
                interstitialAd.onClientShowingLimitation(placement, "Ad not ready");
            }
        }
    }

    void startLoadAd() {
        if (interstitialAd != null) {
            debug("already started");
            return;
        }

        String unitId = provider.getInterstitialId();
        if (TextUtils.isEmpty(unitId)) {
            debug("unit id is missing");
            return;
        }

        interstitialAd = OxInterstitialAdHelper.createAd(provider.getActivity(), unitId);
        interstitialAd.setAdListener(this);
        // Forwards SNebulaAds interstitial events to the provider so fallback ads send the same
        // notifications as mediated ones.
        SNebulaAds.addListener(AdFormat.Interstitial, new SNAdListener() {
            @Override
            public void onAdClosed() {
                provider.notifyInterstitialClosed();
            }

            @Override
            public void onAdDisplayed() {
                provider.notifyInterstitialShowing();
            }
        });

        loadAd();
    }
}
