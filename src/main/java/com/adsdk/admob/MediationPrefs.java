/*
 * Stores integer switches for ad mediation in one private preferences file, with a getter and
 * setter for the mediation type key. Writes use apply, so they reach disk in the background while
 * reads see them at once.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * 广告源开关配置SharedPreferences 管理工具
 */
public abstract class MediationPrefs {

    /**
     * SharedPreferences file name
     */
    private static final String SP_SWITCH_MEDIATION = "OxSDK_switchMediation";

    public static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_SWITCH_MEDIATION, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_SWITCH_MEDIATION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getMediationType(Context context) {
        // With nothing stored, the type falls back to OxAdSdkManager's default platform, which is
        // read on each call.
        return getIntPref(context, "mediationTypeKey", OxAdSdkManager.getInstance().getDefaultMediationPlatform());
    }

    public static void setMediationType(Context context, int type) {
        putIntPref(context,"mediationTypeKey",type);
    }
}
