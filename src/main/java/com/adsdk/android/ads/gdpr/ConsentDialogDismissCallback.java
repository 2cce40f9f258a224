package com.adsdk.android.ads.gdpr;

/**
 * Passed to OxConsentManager.showConsentDialog, where null is allowed.
 */
public interface ConsentDialogDismissCallback {

    /**
     * Will be fired when the consent dialog is dismissed
     */
    void onDismiss();

}
