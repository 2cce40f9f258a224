// Stand-in for PubMatic OpenWrap's OpenWrapSDK (the real SDK is not served here).
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public final class OpenWrapSDK {
    private static POBApplicationInfo applicationInfo;

    private OpenWrapSDK() {
    }

    public static void setApplicationInfo(POBApplicationInfo applicationInfo) {
        OpenWrapSDK.applicationInfo = applicationInfo;
    }

    public static POBApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }
}
