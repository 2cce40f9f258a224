// Stand-in for Google Mobile Ads' MediationRewardedAd (the real SDK is not served here).
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
