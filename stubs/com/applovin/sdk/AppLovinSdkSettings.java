// Stand-in for AppLovin's AppLovinSdkSettings (the real SDK is not served here).
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<>();
    private boolean verboseLogging;
    private boolean muted;

    AppLovinSdkSettings() {
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Only kept in a map; AppLovin's SDK applies these.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
