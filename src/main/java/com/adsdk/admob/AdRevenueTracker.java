package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers that turn per-impression ad revenue into a daily total, tiered LTV events and
 * threshold-batched revenue events. Amounts arrive in micros (1,000,000 micros = 1 USD) and are
 * reported in USD.
 */
public abstract class AdRevenueTracker {
    /**
     * These three keys live in the "MavlADSDK_sp" file through the pref helpers below.
     */
    private static final String P_PREF_KEY_IAA_VALUE = "pref_iaa_value";
    private static final String P_PREF_KEY_IAA_LAST_TIME = "pref_iaa_last_time";
    private static final String P_PREF_KEY_IAA_LTV_VALUE_V2 = "pref_iaa_ltv_value";
    /**
     * These keys live in the default SharedPreferences, not in "MavlADSDK_sp". Moving them to the
     * other file would drop the cached totals.
     */
    private static final String P_PREF_KEY_FB_TROAS_CACHE = "pref_TaichiTroasFBCache";
    private static final String P_PREF_KEY_TROAS_CACHE = "pref_TaichiTroasCache";
    private static final String P_PREF_KEY_TOTAL_AD_REVENUE_M_CACHE = "pref_TaichiMTroasCache";

    private static final String P_PREF_KEY_TOTAL_AD_REVENUE_N_CACHE = "pref_TaichiNTroasCache";

    /**
     * In USD. The cached sum is reported as Total_Ads_Revenue_001 each time it reaches one cent.
     */
    private static final double TROAS_THRESHOLD = 0.01;

    private static final double MILLION = 1E6;

    /**
     * iaaValue is today's accumulated value in micros. Config tiers are in USD and are scaled by
     * MILLION, so top30 = 0.5 fires once iaaValue exceeds 500,000. A tier of 0 is disabled. The
     * config array must hold at least six entries.
     */
    public static void trackLtvTiers(Context context, long iaaValue) {
        double[] topValuesConfig = OxRemoteConfigHelper.getTopValuesConfig();
        double top10 = topValuesConfig[0];
        double top20 = topValuesConfig[1];
        double top30 = topValuesConfig[2];
        double top40 = topValuesConfig[3];
        double top50 = topValuesConfig[4];
        double top60 = topValuesConfig[5];

        if (iaaValue > 0) {
            // Track LTV top user
            LtvData ltvData = loadLtvData(context);
            Bundle bundle = new Bundle();
            // Worked example: 1,234,567 micros becomes 1.234567 USD. The same bundle is reused for
            // every tier that fires.
            double ltvRevenue = iaaValue / MILLION;
            bundle.putDouble("Ad_User_Revenue", ltvRevenue);
            bundle.putDouble("value", ltvRevenue);
            bundle.putDouble("revenue", ltvRevenue);
            bundle.putString("currency", "USD");
            // Tiers are checked from 60 down to 10. If several fire in one call, the last
            // setDailyLevel comes from the highest tier reached.
            if (top60 != 0 && iaaValue > top60 * MILLION && ltvData.isTop60Eligible()) {
                // Track user
                AdEventReporter.reportEventByLevel("AdLTV_OneDay_Top60Percent", bundle);
                // The flag is cleared and saved at once, so this tier fires at most once until
                // trackIaaValue wipes the stored LtvData on a new day.
                ltvData.setTop60Eligible(false);
                saveLtvData(context, ltvData);
                KeywordManager.getInstance().setDailyLevel(1);
            }

            if (top50 != 0 && iaaValue > top50 * MILLION && ltvData.isTop50Eligible()) {
                // Track user
                AdEventReporter.reportEventByLevel("AdLTV_OneDay_Top50Percent", bundle);
                ltvData.setTop50Eligible(false);
                saveLtvData(context, ltvData);
                KeywordManager.getInstance().setDailyLevel(1);
            }

            if (top40 != 0 && iaaValue > top40 * MILLION && ltvData.isTop40Eligible()) {
                // Track user
                AdEventReporter.reportEventByLevel("AdLTV_OneDay_Top40Percent", bundle);
                ltvData.setTop40Eligible(false);
                saveLtvData(context, ltvData);
                KeywordManager.getInstance().setDailyLevel(1);
            }

            if (top30 != 0 && iaaValue > top30 * MILLION && ltvData.isTop30Eligible()) {
                // Track user
                AdEventReporter.reportEventByLevel("AdLTV_OneDay_Top30Percent", bundle);
                ltvData.setTop30Eligible(false);
                saveLtvData(context, ltvData);
                KeywordManager.getInstance().setDailyLevel(2);
            }

            if (top20 != 0 && iaaValue > top20 * MILLION && ltvData.isTop20Eligible()) {
                // Track user
                AdEventReporter.reportEventByLevel("AdLTV_OneDay_Top20Percent", bundle);
                ltvData.setTop20Eligible(false);
                saveLtvData(context, ltvData);
                KeywordManager.getInstance().setDailyLevel(2);
            }

            if (top10 != 0 && iaaValue > top10 * MILLION && ltvData.isTop10Eligible()) {
                // Track user
                AdEventReporter.reportEventByLevel("AdLTV_OneDay_Top10Percent", bundle);
                ltvData.setTop10Eligible(false);
                saveLtvData(context, ltvData);
                KeywordManager.getInstance().setDailyLevel(2);
            }
        }
    }

    /**
     * Track revenue and add it to the daily total.
     *
     * @param adValueInMicros Revenue value in micro-units.
     */
    public static void trackIaaValue(Context context, long adValueInMicros) {
        // The daily total is kept in micros as a long.
        long currentDayIaaValue = getLongPref(context, P_PREF_KEY_IAA_VALUE, 0L);
        String IAA_TAG = "OxAdValue";
        AdLogger.logDebugTagged(IAA_TAG, " currentDayIaaValue " + currentDayIaaValue + " iaaValue " + adValueInMicros);

        long iaaValue;

        // isSameDay also stores the current time when it reports a new day.
        if (isSameDay(context)) {
            // The total saturates at Long.MAX_VALUE instead of wrapping negative. The check is
            // written as a subtraction so that it cannot overflow itself.
            if (Long.MAX_VALUE - currentDayIaaValue < adValueInMicros) {
                iaaValue = Long.MAX_VALUE;
            } else {
                iaaValue = currentDayIaaValue + adValueInMicros;
            }
        } else {
            // On a new day the tier flags are removed and the total restarts from this impression
            // alone.
            saveLtvData(context, null);
            iaaValue = adValueInMicros;
        }
        AdLogger.logDebugTagged(IAA_TAG, " targetIaaValue " + (iaaValue / MILLION));

        // Save IAA value
        putLongPref(context, P_PREF_KEY_IAA_VALUE, iaaValue);

        // Track top tier of LTV
        trackLtvTiers(context, iaaValue);

        // This gets the single impression value, not the daily total, because each batch keeps its
        // own cache.
        trackTotalRevenue(context, adValueInMicros);
    }

    public static void trackTotalRevenue(Context context, long adValueInMicros) {
        // Despite its name, this holds only this impression's revenue in USD.
        double adAccumulatedRevenue = (adValueInMicros / MILLION);

        // Report accumulated revenue events
        reportTroasCache(context, adAccumulatedRevenue);
        reportFbTroas(context, adAccumulatedRevenue);
        reportTotalMRevenue(context, adAccumulatedRevenue);
        reportTotalNRevenue(context, adAccumulatedRevenue);
    }

    /**
     * Accumulate ad revenue and report "Total_Ads_Revenue_m" once the remote threshold is reached.
     *
     * @param adAccumulatedRevenue The ad revenue to add.
     */
    public static void reportTotalMRevenue(Context context, double adAccumulatedRevenue) {
        // A threshold of zero or less disables the event. Revenue arriving while disabled is not
        // cached, so it is never counted later.
        double threshold = OxRemoteConfigHelper.getTotalAdsRevenueM();
        if (threshold <= 0) {
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Add the new revenue to the locally cached total.
        float adRevenueCacheLocal = AppNameProvider.accumulateRevenue(sp.getFloat(P_PREF_KEY_TOTAL_AD_REVENUE_M_CACHE, 0), adAccumulatedRevenue);

        // If the total reaches the threshold, report it and reset the local cache.
        if (adRevenueCacheLocal >= threshold) {
            Bundle bundle = new Bundle();
            // Going through String keeps the float's short decimal form. For example, 0.1f becomes
            // 0.1 instead of 0.10000000149011612.
            bundle.putDouble("value", Double.valueOf(String.valueOf(adRevenueCacheLocal)));
            bundle.putString("currency", "USD");
            AdEventReporter.reportEventByLevel("Total_Ads_Revenue_m", bundle);

            // The cache resets to 0 with no remainder carried over. With threshold 1.0, a cache of
            // 0.98 plus 0.05 reports 1.03 and leaves 0.
            sp.edit().putFloat(P_PREF_KEY_TOTAL_AD_REVENUE_M_CACHE, 0f).apply();
            return;
        }

        // Update the local cache with the new total revenue.
        sp.edit().putFloat(P_PREF_KEY_TOTAL_AD_REVENUE_M_CACHE, adRevenueCacheLocal).apply();
    }

    /**
     * Accumulate ad revenue and report "Total_Ads_Revenue_n" once the remote threshold is reached.
     *
     * @param adAccumulatedRevenue The ad revenue to add.
     */
    public static void reportTotalNRevenue(Context context, double adAccumulatedRevenue) {
        // Same rules as reportTotalMRevenue, using the N threshold and its own cache key.
        double threshold = OxRemoteConfigHelper.getTotalAdsRevenueN();
        if (threshold <= 0) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Add the new revenue to the locally cached total.
        float adRevenueCacheLocal = AppNameProvider.accumulateRevenue(sp.getFloat(P_PREF_KEY_TOTAL_AD_REVENUE_N_CACHE, 0), adAccumulatedRevenue);

        // If the total reaches the threshold, report it and reset the local cache.
        if (adRevenueCacheLocal >= threshold) {
            Bundle bundle = new Bundle();
            bundle.putDouble("value", Double.valueOf(String.valueOf(adRevenueCacheLocal)));
            bundle.putString("currency", "USD");
            AdEventReporter.reportEventByLevel("Total_Ads_Revenue_n", bundle);

            sp.edit().putFloat(P_PREF_KEY_TOTAL_AD_REVENUE_N_CACHE, 0f).apply();
            return;
        }

        // Update the local cache with the new total revenue.
        sp.edit().putFloat(P_PREF_KEY_TOTAL_AD_REVENUE_N_CACHE, adRevenueCacheLocal).apply();
    }

    /**
     * Load LTV data from SharedPreferences.
     *
     * @return LtvData or an empty LtvData instance if not found or invalid.
     */
    public static LtvData loadLtvData(Context context) {
        // Gson returns null for the empty default, which yields a new LtvData. Malformed JSON
        // throws and also yields a new LtvData.
        try {
            String ltvValue = getStringPref(context, P_PREF_KEY_IAA_LTV_VALUE_V2, "");
            LtvData ltvData = new Gson().fromJson(ltvValue, LtvData.class);
            return ltvData == null ? new LtvData() : ltvData;
        } catch (Exception e) {
            return new LtvData();
        }
    }

    /**
     * Save LTV data to SharedPreferences, or remove it when null.
     *
     * @param ltvData The LtvData instance to save.
     */
    public static void saveLtvData(Context context, LtvData ltvData) {
        // Passing null removes the key, which makes the next load start from a new LtvData.
        if (ltvData != null) {
            String value = new Gson().toJson(ltvData);
            putStringPref(context, P_PREF_KEY_IAA_LTV_VALUE_V2, value);
        } else {
            removePref(context, P_PREF_KEY_IAA_LTV_VALUE_V2);
        }
    }

    /**
     * Accumulate ad revenue and report "total_ads_revenue_fb" once the remote FB threshold is reached.
     *
     * @param adAccumulatedRevenue The ad revenue to add.
     */
    public static void reportFbTroas(Context context, double adAccumulatedRevenue) {
        // Same batching as the M and N reports, but the event goes through AdjustTracker and
        // carries both value and revenue.
        double threshold = OxRemoteConfigHelper.getFBThreshold();
        if (threshold <= 0) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Add the new revenue to the locally cached total.
        float adRevenueCacheLocal = AppNameProvider.accumulateRevenue(sp.getFloat(P_PREF_KEY_FB_TROAS_CACHE, 0), adAccumulatedRevenue);

        // If the total reaches the threshold, report it and reset the local cache.
        if (adRevenueCacheLocal >= threshold) {
            Bundle bundle = new Bundle();
            bundle.putDouble("value", Double.valueOf(String.valueOf(adRevenueCacheLocal)));
            bundle.putDouble("revenue", Double.valueOf(String.valueOf(adRevenueCacheLocal)));
            bundle.putString("currency", "USD");
            AdjustTracker.trackEvent("total_ads_revenue_fb", bundle);

            sp.edit().putFloat(P_PREF_KEY_FB_TROAS_CACHE, 0f).apply();
            return;
        }

        // Update the local cache with the new total revenue.
        sp.edit().putFloat(P_PREF_KEY_FB_TROAS_CACHE, adRevenueCacheLocal).apply();
    }

    /**
     * Report TROAS cache.
     *
     * @param adAccumulatedRevenue Ad revenue accumulated.
     */
    public static void reportTroasCache(Context context, double adAccumulatedRevenue) {
        // This one has no remote switch. It always runs against the fixed TROAS_THRESHOLD.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Add the new revenue to the cached total from previous ad displays
        float troasEventCache = AppNameProvider.accumulateRevenue(sp.getFloat(P_PREF_KEY_TROAS_CACHE, 0), adAccumulatedRevenue);

        // If TROAS exceeds the threshold, track the TROAS event and reset cache
        if (troasEventCache >= TROAS_THRESHOLD) {
            reportRevenue001(Double.valueOf(String.valueOf(troasEventCache)));
            sp.edit().putFloat(P_PREF_KEY_TROAS_CACHE, 0f).apply();
        } else {
            sp.edit().putFloat(P_PREF_KEY_TROAS_CACHE, troasEventCache).apply();
        }
    }

    public static void reportRevenue001(double revenue) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", revenue);
        bundle.putDouble("revenue", revenue);
        bundle.putString("currency", "USD");
        AdEventReporter.reportEventByLevel("Total_Ads_Revenue_001", bundle);
    }

    /**
     * @return true on the first call or when the stored time is on the current day; otherwise stores the current time and returns false.
     */
    public static boolean isSameDay(Context context) {
        long currentTime = System.currentTimeMillis();
        // A value of -1 means no time has been stored yet.
        long previousTime = getLongPref(context, P_PREF_KEY_IAA_LAST_TIME, -1);

        if (previousTime == -1) {
            // Save current time, first time
            putLongPref(context, P_PREF_KEY_IAA_LAST_TIME, currentTime);
            return true;
        } else {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                Date prevDay = sdf.parse(sdf.format(new Date(previousTime)));
                Calendar prevDate = Calendar.getInstance();
                prevDate.setTime(prevDay);

                Date currDay = sdf.parse(sdf.format(new Date()));
                Calendar currDate = Calendar.getInstance();
                currDate.setTime(currDay);

                if (currDate.get(Calendar.YEAR) == prevDate.get(Calendar.YEAR)
                    && currDate.get(Calendar.MONTH) == prevDate.get(Calendar.MONTH)
                    && currDate.get(Calendar.DATE) == prevDate.get(Calendar.DATE)) {
                    return true;
                } else {
                    putLongPref(context, P_PREF_KEY_IAA_LAST_TIME, currentTime);
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is reached only when formatting or parsing throws. The stored time is left
        // unchanged, and the caller treats the call as a new day.
        return false;
    }

    /**
     * Track ads from applovin.
     *
     * @param ad The ad that produced the revenue.
     * @param placement The placement to be reported. If ad has no placement, use this.
     */
    public static void trackMaxRevenue(MaxAd ad, String placement) {
        // MAX reports revenue in USD. Worked example: 0.0025 becomes 2,500 micros.
        double micros = ad.getRevenue() * MILLION;
        String countryCode = AppLovinSdk.getInstance(OxAdSdkManager.getInstance().getContext()).getConfiguration().getCountryCode(); // "US" for the United States

        final String adUnitIdentifier = ad.getAdUnitId();
        final String networkName = ad.getNetworkName();
        final String networkPlacement = ad.getNetworkPlacement();
        final String creativeIdentifier = ad.getCreativeId();
        final String customData = ad.getPlacement();
        final MaxAdFormat maxAdFormat = ad.getFormat();

        Bundle bundle = new Bundle();
        bundle.putString("adUnitIdentifier", adUnitIdentifier); // The MAX Ad Unit ID
        bundle.putString("networkName", networkName); // Display name of the network that showed the ad (e.g. "AdColony")
        bundle.putString("networkPlacement", networkPlacement); // The placement ID from the network that showed the ad

        bundle.putString("creativeIdentifier", creativeIdentifier); // The creative ID of the ad
        // Falls back to the given placement when the ad's own placement is null or empty.
        bundle.putString("placement", !TextUtils.isEmpty(customData) ? customData : placement); // The placement name defined on MAX

        bundle.putDouble("value", micros / MILLION);
        bundle.putDouble("revenue", micros / MILLION);
        bundle.putString("adformat", maxAdFormat.getLabel());
        bundle.putString("country", countryCode);
        bundle.putString("ad_platform", "MAX");
        bundle.putString("currency", "USD");
        bundle.putInt("core_level", GameLevelStore.getInstance().getGameLevel());

        AdLogger.logDebugTagged("OxAdValue", bundle.toString());

        AdEventReporter.reportEventByLevel("Ad_Impression_Revenue",bundle);
        OxTAPluginBridge.getInstance().trackEvent("Ad_Impression_Revenue", bundle);

        // longValue drops any fractional micros before they are added to the daily total.
        trackIaaValue(OxAdSdkManager.getInstance().getContext(), Double.valueOf(micros).longValue());

        // Add revenue to LTV
        AdLtvTracker.addLtv(ad.getRevenue());
    }

    /**
     * Track ad events from adMob.
     *
     * @param adUnitId The id of ad.
     * @param adFormat The format of ad.
     * @param networkName The name of the network that showed the ad.
     * @param adValue the ad value AdMob paid.
     * @param placement The placement to be reported.
     */
    public static void trackAdMobRevenue(String adUnitId, String adFormat , String networkName, AdValue adValue, String placement) {
        Bundle bundle = new Bundle();
        // Worked example: 1,500 micros becomes 0.0015 USD.
        double revenue = adValue.getValueMicros() / MILLION;
        bundle.putDouble("value", revenue);
        bundle.putDouble("revenue", revenue);
        bundle.putString("placement", placement);
        bundle.putString("currency", "USD");
        bundle.putString("precisionType", String.valueOf(adValue.getPrecisionType()));
        bundle.putString("networkName", networkName);
        bundle.putString("adUnitIdentifier", adUnitId);
        bundle.putString("adformat", adFormat);
        bundle.putString("ad_platform", "AdMob");
        bundle.putInt("core_level", GameLevelStore.getInstance().getGameLevel());

        AdLogger.logDebugTagged("OxAdValue", bundle.toString());

        AdEventReporter.reportEventByLevel("Ad_Impression_Revenue",bundle);
        OxTAPluginBridge.getInstance().trackEvent("Ad_Impression_Revenue", bundle);

        // The raw micros are passed on, so the daily total is not rebuilt from the rounded double.
        trackIaaValue(OxAdSdkManager.getInstance().getContext(), adValue.getValueMicros());

        // Add revenue to LTV
        AdLtvTracker.addLtv(revenue);
    }

    public static long getLongPref(Context context, String key, long def) {
        // All of these pref helpers use the private "MavlADSDK_sp" file. Writes use apply, so they
        // are stored asynchronously.
        SharedPreferences sp = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        return sp.getLong(key, def);
    }

    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getStringPref(Context context, String key, String def) {
        SharedPreferences sp = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        return sp.getString(key, def);
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void removePref(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("MavlADSDK_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }
}
