package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.ads.metadata.MetaData;

/**
 * Helper:
 *
 * Set the user's gdpr consent.
 */
public abstract class UnityAdsGdprHelper {
    /**
     * 设置 Unity Ads 的 gpdr consent。
     */
    public static synchronized void setGdprConsent(Context context, boolean consent) {
        MetaData gdprMetaData = new MetaData(context);
        gdprMetaData.set("gdpr.consent", consent);
        // has_set is written after the commit, so an explicit false also marks consent as set.
        gdprMetaData.commit();
        SharedPreferences sharedPreferences = context.getSharedPreferences("OxSdk_pref_unity_ads_gdpr", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("has_set", true).apply();
    }

    /**
     * 设置 Unity Ads 的 gpdr consent 的初始值。
     * 如果没有设置过，则设置为 false，否则跳过本方法。
     */
    public static synchronized void applyDefaultGdprConsent(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OxSdk_pref_unity_ads_gdpr", Context.MODE_PRIVATE);
        // Applies false only if consent was never set, so an earlier explicit true is kept. Both
        // methods lock on the class, so this check and a set cannot interleave.
        if (!sharedPreferences.getBoolean("has_set", false)) {
            setGdprConsent(context, false);
        }
    }
}
