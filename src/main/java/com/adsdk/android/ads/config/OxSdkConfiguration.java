/*
 * Read-only SDK configuration exposing one value, the consent dialog state.
 */
package com.adsdk.android.ads.config;

public interface OxSdkConfiguration {

    /**
     * Consent dialog state type.
     */
    public enum ConsentDialogState {
        UNKNOWN, APPLIES, DOES_NOT_APPLY
    }

    public ConsentDialogState getConsentDialogState();
}
