package com.adsdk.android.ads.gdpr;

public interface ConsentCheckResultListener {

    /**
     * Is triggered when the consent check has finished.
     *
     * @param isLoadFailed the result flag of the consent check.
     */
    void onConsentCheckResult(boolean isLoadFailed);

}
