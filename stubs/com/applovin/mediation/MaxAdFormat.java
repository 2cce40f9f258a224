// Stand-in for AppLovin MAX's MaxAdFormat (the real SDK is not served here).
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", new AppLovinSdkUtils.Size(320, 50));
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", new AppLovinSdkUtils.Size(728, 90));
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", new AppLovinSdkUtils.Size(300, 250));
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", null);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", null);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", null);

    private final String label;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String label, AppLovinSdkUtils.Size size) {
        this.label = label;
        this.size = size;
    }

    public String getLabel() {
        return label;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    // Full screen width, the format's own height.
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        // Unlike MAX, which derives an adaptive banner height from the width, this stub keeps the
        // format's fixed height.
        return new AppLovinSdkUtils.Size(context.getResources().getConfiguration().screenWidthDp, size.getHeight());
    }
}
