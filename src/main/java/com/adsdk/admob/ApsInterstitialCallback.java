/*
 * Connects an APS interstitial load callback to an ApsHelper.AdLoadListener, forwarding the
 * response or error exactly as received. If no listener was given, both results are silently
 * dropped.
 */
package com.adsdk.admob;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdResponse;

public class ApsInterstitialCallback implements DTBAdCallback {
    private final ApsHelper.AdLoadListener listener;

    public ApsInterstitialCallback(ApsHelper.AdLoadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(AdError adError) {
        if (listener != null) {
            listener.onFailure(adError);
        }
    }

    @Override
    public void onSuccess(DTBAdResponse dtbAdResponse) {
        if (listener != null) {
            listener.onSuccess(dtbAdResponse);
        }
    }
}
