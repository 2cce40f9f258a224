// Stand-in for Google Mobile Ads' MediationNativeAdCallback (the real SDK is not served here).
package com.google.android.gms.ads.mediation;

public interface MediationNativeAdCallback extends MediationAdCallback {
}
