// Stand-in for AppLovin MAX's MaxNativeAd (the real SDK is not served here).
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {
}
