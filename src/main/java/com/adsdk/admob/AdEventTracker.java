package com.adsdk.admob;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.OxAdjustTokens;

/**
 * Reads what the app tells the SDK through its {@link AdEventCallback}.
 */
public abstract class AdEventTracker {

    public static OxAdjustTokens getAdjustTokens() {
        AdEventCallback callback = OxAdSdkManager.getInstance().getAdEventCallback();
        return callback == null ? null : callback.getAdjustTokens();
    }

    /**
     * @return the days since install, or -1 when the app has not set a callback.
     */
    public static int getDayCount() {
        AdEventCallback callback = OxAdSdkManager.getInstance().getAdEventCallback();
        return callback == null ? -1 : callback.getDayCountSinceInstall();
    }
}
