package com.adsdk.android.ads.gdpr;

/**
 * Passed through OxConsentManager.initialize, where it may be null.
 */
public interface ConsentCheckResultListener {

    /**
     * Is triggered when the consent check has finished.
     *
     * @param shouldShowDialog true when the consent dialog should be shown to the user.
     */
    void onConsentCheckResult(boolean shouldShowDialog);

}
