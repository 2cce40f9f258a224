// Stand-in for Google Mobile Ads' AdView (the real SDK is not served here).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener = new AdListener() {};
    private OnPaidEventListener paidListener;
    private String adUnitId;
    private AdSize adSize;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    // Loads a blank banner, which counts as shown as soon as it is loaded.
    public void loadAd(AdRequest request) {
        StandInAd.whenLoaded(() -> {
            responseInfo = new ResponseInfo();
            adListener.onAdLoaded();
            // The impression follows the load at once; Google Mobile Ads waits until the banner is
            // on screen.
            adListener.onAdImpression();
            StandInAd.paid(paidListener);
            if (StandInAd.testClicks) {
                adListener.onAdClicked();
            }
        }, error -> adListener.onAdFailedToLoad(error));
    }

    // A blank banner does not refresh; destroyed, it calls its listeners no more.
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = new AdListener() {};
        paidListener = null;
    }
}
