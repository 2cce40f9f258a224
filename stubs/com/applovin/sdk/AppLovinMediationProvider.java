// Stand-in for AppLovin's AppLovinMediationProvider (the real SDK is not served here).
package com.applovin.sdk;

public final class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {
    }
}
