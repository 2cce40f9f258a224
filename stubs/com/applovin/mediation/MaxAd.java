// Stand-in for AppLovin MAX's MaxAd (the real SDK is not served here).
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAd {
    private static double testRevenue;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final double revenue = testRevenue;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
    }

    // Tests only: what the ads made from now on earn (default 0).
    public static void setTestRevenue(double revenue) {
        testRevenue = revenue;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public AppLovinSdkUtils.Size getSize() {
        return format.getSize();
    }

    // The stand-in runs no waterfall and no network fills the ad.
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    public String getNetworkName() {
        return null;
    }

    public String getNetworkPlacement() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }
}
