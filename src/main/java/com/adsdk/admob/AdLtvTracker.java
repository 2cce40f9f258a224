/*
 * Adds each positive ad revenue to a running total, kept as a plain decimal string in the
 * OxSDK_ad_ltv preferences, and hands the new total to KeywordManager. Both public methods lock on
 * the class, so calls from different threads don't interleave their read and write.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

import java.math.BigDecimal;

/**
 * Keeps the user's lifetime ad revenue (LTV, in USD) in shared preferences.
 */
public abstract class AdLtvTracker {
    private static final String PREFS_NAME = "OxSDK_ad_ltv";
    private static final String KEY_LTV = "lt_ad_value";

    public static synchronized void addLtv(double revenue) {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null || revenue <= 0) {
            return;
        }
        // Summing BigDecimals built from strings avoids double drift. Adding 0.1 and then 0.2
        // stores "0.3", where a double sum gives 0.30000000000000004.
        BigDecimal ltv = new BigDecimal(String.valueOf(getLtv(context))).add(new BigDecimal(String.valueOf(revenue)));
        getPreferences(context).edit().putString(KEY_LTV, ltv.toPlainString()).apply();
        AdLogger.logDebugTagged("OxAdValue", "lt_ad_value " + ltv.toPlainString());
        KeywordManager.getInstance().setLtvProperty(context, ltv.toPlainString());
    }

    public static synchronized double getLtv() {
        Context context = OxAdSdkManager.getInstance().getContext();
        return context == null ? 0 : getLtv(context);
    }

    private static double getLtv(Context context) {
        try {
            // A missing value reads as "0", and a stored value that doesn't parse counts as 0.
            return Double.parseDouble(getPreferences(context).getString(KEY_LTV, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
