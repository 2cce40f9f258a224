// Stand-in for the snebula SDK's AdFormat (the real SDK is not served here).
package com.snebula.ads;

public enum AdFormat {
    Interstitial,
    Rewarded
}
