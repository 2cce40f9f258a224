/*
 * Mutable holder behind OxSdkConfiguration: the consent dialog state starts as UNKNOWN and
 * setConsentDialogState stores whatever it is given, null included.
 */
package com.adsdk.android.ads.config;

public class OxSdkConfigurationImpl implements OxSdkConfiguration {

    private ConsentDialogState mConsentDialogState = ConsentDialogState.UNKNOWN;

    @Override
    public ConsentDialogState getConsentDialogState() {
        return mConsentDialogState;
    }

    public void setConsentDialogState(ConsentDialogState consentDialogState) {
        mConsentDialogState = consentDialogState;
    }
}
