// Stand-in for AppLovin's AppLovinSdkConfiguration (the real SDK is not served here).
package com.applovin.sdk;

import java.util.Locale;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }

    // No server tells the stand-in whether a consent dialog applies.
    public ConsentDialogState getConsentDialogState() {
        return ConsentDialogState.UNKNOWN;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }
}
