// Stand-in for Google Mobile Ads' ResponseInfo (the real SDK is not served here).
package com.google.android.gms.ads;

public final class ResponseInfo {
    // The blank ad comes from no mediation adapter.
    public String getMediationAdapterClassName() {
        return null;
    }
}
