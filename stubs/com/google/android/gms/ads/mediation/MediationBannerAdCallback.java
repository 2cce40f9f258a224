// Stand-in for Google Mobile Ads' MediationBannerAdCallback (the real SDK is not served here).
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback extends MediationAdCallback {
}
