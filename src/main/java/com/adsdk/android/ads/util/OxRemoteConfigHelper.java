package com.adsdk.android.ads.util;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.admob.AdLogger;
import com.adsdk.admob.RemoteConfigFactory;
import com.adsdk.admob.RemoteConfigReader;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.constants.OxKeywordType;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprToolStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's remote config values. A value that is not set remotely takes the default given here;
 * thresholds default to 0, which turns their event off.
 */
public abstract class OxRemoteConfigHelper {

    private static RemoteConfigReader reader() {
        return RemoteConfigFactory.getInstance().createDefault();
    }

    /**
     * @return the daily ad revenue (USD) above which a user is in the top 10%, 20%, ... 60%
     */
    public static double[] getTopValuesConfig() {
        RemoteConfigReader reader = reader();
        double[] values = new double[6];
        for (int i = 0; i < values.length; i++) {
            values[i] = reader.getDouble("ad_ltv_top" + (i + 1) * 10, 0);
        }
        return values;
    }

    public static double getFBThreshold() {
        return reader().getDouble("total_ads_revenue_fb_threshold", 0);
    }

    public static double getTotalAdsRevenueM() {
        return reader().getDouble("total_ads_revenue_m_threshold", 0);
    }

    public static double getTotalAdsRevenueN() {
        return reader().getDouble("total_ads_revenue_n_threshold", 0);
    }

    public static double getAdLtvMedium() {
        return reader().getDouble("ad_ltv_medium", 0);
    }

    public static double getAdLtvHigh() {
        return reader().getDouble("ad_ltv_high", 0);
    }

    /**
     * @return the {@link OxKeywordType} flags of the keywords to set on MAX
     */
    public static int getAllowedKeywordType() {
        return reader().getInt("allowed_keyword_type", OxKeywordType.ALL);
    }

    /**
     * @return the extra MAX keywords, a new list each call
     */
    public static List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        for (String keyword : reader().getString("ad_keywords", "").split(",")) {
            if (!TextUtils.isEmpty(keyword.trim())) {
                keywords.add(keyword.trim());
            }
        }
        return keywords;
    }

    public static int getDaysOfNewUser() {
        return reader().getInt("days_of_new_user", 0);
    }

    /**
     * @return the game level from which a user counts as a deep user; never by default
     */
    public static int getDepthUserLevel() {
        return reader().getInt("depth_user_level", Integer.MAX_VALUE);
    }

    public static String getUacCampaign() {
        return reader().getString("uac_campaign", null);
    }

    /**
     * @param adFormat banner, mrec, interstitial or rewarded
     * @return true when the used share of the Java heap reached the remote limit for that format (0 to 1, off by default)
     */
    public static boolean isMemoryLimitReached(String adFormat) {
        double limit = reader().getDouble("memory_limit_" + adFormat, 0);
        if (limit <= 0) {
            return false;
        }
        Runtime runtime = Runtime.getRuntime();
        double used = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
        if (used < limit) {
            return false;
        }
        AdLogger.logWarning("Memory limit reached for " + adFormat + ": " + used + " >= " + limit);
        return true;
    }

    /**
     * Saves the GDPR tool set remotely (gdpr_tool: 0 MAX, 1 Google UMP), or clears it when none is set.
     */
    public static void saveGdprTool() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context != null) {
            GdprToolStore.instance.initPreferences(context);
        }
        int tool = reader().getInt("gdpr_tool", -1);
        GdprToolStore.instance.saveTool(GDPRTool.Companion.containsValue(tool) ? GDPRTool.Companion.fromValue(tool) : null);
    }
}
