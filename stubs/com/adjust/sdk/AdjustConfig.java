// Stand-in for the Adjust SDK's AdjustConfig (the real SDK is not served here).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String appToken;
    final String environment;
    boolean preinstallTrackingEnabled;
    String fbAppId;
    OnAttributionChangedListener onAttributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setPreinstallTrackingEnabled(boolean enabled) {
        preinstallTrackingEnabled = enabled;
    }

    // Deferred deep links come from Adjust's servers only, so the listener is never called here.
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }
}
