// Stand-in for Google Mobile Ads' MediationNativeAdConfiguration (the real SDK is not served here).
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.nativead.NativeAdOptions;

public class MediationNativeAdConfiguration extends MediationAdConfiguration {
    public MediationNativeAdConfiguration(Context context, Bundle serverParameters) {
        super(context, serverParameters);
    }

    // The host's options for native ads: the defaults.
    public NativeAdOptions getNativeAdOptions() {
        return new NativeAdOptions.Builder().build();
    }
}
