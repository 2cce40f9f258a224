package com.adsdk.admob;

import android.content.Context;

import com.adsdk.android.ads.util.OxRemoteConfigHelper;

/**
 * What the mediation wrappers share: the SDK version, and the AdMob side of the settings
 * that MAX takes directly.
 */
public abstract class AdSdkBridge {
    private static final String SDK_VERSION = "OxAdSdk 1.0.0";

    /**
     * The api argument is never read, so every caller gets the same version string.
     */
    public static String getSdkVersion(AdSdkApi api) {
        return SDK_VERSION;
    }

    /**
     * Extra parameters are a MAX setting; Google Mobile Ads has none to take them.
     */
    public static void setExtraParameter(AdMobSdkWrapper wrapper, Context context, String key, String value) {
        AdLogger.logDebug("AdMob takes no extra parameter, ignored: " + key + "=" + value);
    }

    /**
     * Marks the user as a deep user once the game level reaches the remote depth level.
     */
    public static void setGameLevel(AdMobSdkWrapper wrapper, Context context, int gameLevel) {
        // This only ever raises the deep-user flag. A lower level reached later does not clear it
        // here.
        if (gameLevel >= OxRemoteConfigHelper.getDepthUserLevel()) {
            KeywordManager.getInstance().setDeepUser(true);
        }
    }

    /**
     * Google Mobile Ads has no user id setting; the id is only logged.
     */
    public static void setUserId(AdMobSdkWrapper wrapper, Context context, String userId) {
        AdLogger.logDebug("AdMob takes no user id, ignored: " + userId);
    }
}
