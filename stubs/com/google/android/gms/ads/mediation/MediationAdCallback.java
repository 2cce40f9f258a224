// Stand-in for Google Mobile Ads' MediationAdCallback (the real SDK is not served here).
package com.google.android.gms.ads.mediation;

public interface MediationAdCallback {
    void onAdOpened();

    void onAdClosed();

    void reportAdImpression();

    void reportAdClicked();
}
