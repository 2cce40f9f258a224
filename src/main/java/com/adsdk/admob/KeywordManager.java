/*
 * Builds AppLovin targeting keywords from attribution, daily level, depth, new-user and lifetime
 * ad value state, and keeps that state as one JSON string in SharedPreferences. ensureLoaded
 * restores the saved fields once. refreshAttribution then updates channel and campaign, resets the
 * daily level on the first run of a UTC day, and pushes the keyword list to AppLovin. Each setter
 * that changes a field rewrites the whole JSON. The same manager also sets Adjust id and LTV user
 * properties in Firebase Analytics.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.constants.OxKeywordType;
import com.adsdk.android.ads.constants.Platform;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KeywordManager {
    /**
     * Volatile for the double-checked locking in getInstance.
     */
    public static volatile KeywordManager instance;

    public String channel = null;
    public String campaign = null;
    /**
     * Makes ensureLoaded read stored keywords from disk only once per process; nothing else sets
     * it.
     */
    public boolean loaded;
    public boolean deepUser = false;
    /**
     * Reset to 0 each new day; applyKeywords maps 0, 1 and 2 to user groups and any other value to
     * unknown.
     */
    public int dailyLevel = 0;

    public static KeywordManager getInstance() {
        if (instance == null) {
            synchronized (KeywordManager.class) {
                if (instance == null) {
                    instance = new KeywordManager();
                }
            }
        }
        return instance;
    }

    /**
     * Without this, fields start null, so the first attribution update always differs from them
     * and always saves.
     */
    public void ensureLoaded(Context context) {
        if (loaded) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("OxSDK_keywords_and_user_properties",
                Context.MODE_PRIVATE);
        restoreKeywords(preferences);
        loaded = true;
    }

    public void refreshAttribution() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        // Keywords are only applied when MAX (platform 0) is the mediation platform
        if (OxAdSdkManager.getInstance().getMediationPlatform(context) != Platform.MAX) {
            return;
        }

        updateAttribution();
        // The reset check runs first because it can zero dailyLevel, and its result picks Medium
        // or Low for level 0.
        boolean firstRunToday = checkDailyReset(context);
        applyKeywords(context, firstRunToday);
    }

    /**
     * Returns the stored value with each character outside ASCII letters and digits replaced by an
     * underscore.
     */
    public String getCampaign() {
        return sanitizeKeyword(campaign);
    }

    public String getChannel() {
        return sanitizeKeyword(channel);
    }

    /**
     * A negative day count means not new; with a remote limit of 7, days 3 and 7 both count as new
     * because the bound is inclusive.
     */
    public final boolean isNewUser() {
        int days = AdEventTracker.getDayCount();
        if (days < 0) {
            return false;
        }
        return days <= OxRemoteConfigHelper.getDaysOfNewUser();
    }

    /**
     * Writes all four fields together under keywords_json, so any single change rewrites the full
     * record. Nothing is saved without a manager context, and JSON errors are only printed.
     */
    public final void saveKeywords() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("channel", channel);
            object.put("campaign", campaign);
            object.put("daily_level", dailyLevel);
            object.put("deep_user", deepUser);
            String json = object.toString();
            SharedPreferences preferences = context.getSharedPreferences("OxSDK_keywords_and_user_properties",
                    Context.MODE_PRIVATE);
            preferences.edit().putString("keywords_json", json).apply();
            AdLogger.logDebug("Applovin Keywords Changing:" + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void updateAttribution() {
        // A remotely configured campaign wins, with the network fixed to google. Only when it is
        // empty or default_campaign are both values taken from Adjust attribution, or cleared when
        // there is none.
        String attachedCampaign = OxRemoteConfigHelper.getUacCampaign();
        String networkName = "google";
        if (TextUtils.isEmpty(attachedCampaign) || TextUtils.equals(attachedCampaign, "default_campaign")) {
            if (Adjust.getDefaultInstance().getAttribution() != null) {
                networkName = Adjust.getDefaultInstance().getAttribution().network;
                attachedCampaign = Adjust.getDefaultInstance().getAttribution().campaign;
            } else {
                attachedCampaign = null;
                networkName = null;
            }
        }

        // Compares after mapping empty values to unknown, so unchanged attribution does not
        // rewrite preferences.
        if (TextUtils.equals(valueOrUnknown(networkName), channel) &&
                TextUtils.equals(valueOrUnknown(attachedCampaign), campaign)) {
            return;
        }

        this.channel = valueOrUnknown(networkName);
        this.campaign = valueOrUnknown(attachedCampaign);
        saveKeywords();
    }

    public final void restoreKeywords(SharedPreferences preferences) {
        String json = preferences.getString("keywords_json", null);
        if (TextUtils.isEmpty(json)) {
            return;
        }

        AdLogger.logDebug("Applovin Keywords Initialize:" + json);
        try {
            JSONObject object = new JSONObject(json);
            if (object.has("channel")) {
                channel = object.getString("channel");
            }
            if (object.has("campaign")) {
                campaign = object.getString("campaign");
            }
            if (object.has("daily_level")) {
                dailyLevel = object.getInt("daily_level");
            }
            if (object.has("deep_user")) {
                deepUser = object.getBoolean("deep_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final boolean checkDailyReset(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("OxSDK_keywords_and_user_properties",
                Context.MODE_PRIVATE);
        long lastDay = preferences.getLong("last_load_timestamp", 0);
        // Whole UTC days since the epoch, e.g. 1000000000000 ms gives 11574. Any stored value that
        // differs marks a new day, including the first run, when the default 0 is read.
        long currentDay = (System.currentTimeMillis() / 1000) / 60 / 60 / 24;
        boolean firstTimeToday = lastDay != currentDay;
        if (firstTimeToday) {
            // Goes through setDailyLevel, which saves only if the level actually changed.
            setDailyLevel(0);
            preferences.edit().putLong("last_load_timestamp", currentDay).apply();
        }
        return firstTimeToday;
    }

    public void setDailyLevel(int newLevel) {
        if (newLevel == dailyLevel) {
            return;
        }

        dailyLevel = newLevel;
        saveKeywords();
    }

    public final String valueOrUnknown(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }

    /**
     * Null and empty text are returned as is; otherwise length is kept, e.g. "fb ads-1" gives
     * "fb_ads_1".
     */
    public final String sanitizeKeyword(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        char[] chars = new char[text.length()];
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if (value >= 'a' && value <= 'z') {
                chars[index] = value;
            } else if (value >= 'A' && value <= 'Z') {
                chars[index] = value;
            } else if (value >= '0' && value <= '9') {
                chars[index] = value;
            } else {
                chars[index] = '_';
            }
        }
        return new String(chars);
    }

    public void setDeepUser(boolean newValue) {
        if (deepUser == newValue) {
            return;
        }
        deepUser = newValue;
        saveKeywords();
    }

    public final void applyKeywords(Context context, boolean firstRunToday) {
        // Remote keywords are extended with locally derived ones below, each kind only when its
        // bit is allowed.
        List<String> keywords = OxRemoteConfigHelper.getKeywords();

        if (!TextUtils.isEmpty(channel) && isKeywordTypeAllowed(OxKeywordType.CHANNEL)) {
            keywords.add("channel:" + getChannel());
        }

        if (!TextUtils.isEmpty(campaign) && isKeywordTypeAllowed(OxKeywordType.CAMPAIGN)) {
            keywords.add("campaign:" + getCampaign());
        }

        if (isKeywordTypeAllowed(OxKeywordType.USER_GROUP)) {
            String level = "unknown";
            // Level 0 means Medium on the first refresh of a day and Low afterwards; unmatched
            // levels leave "unknown".
            switch (dailyLevel) {
                case 0:
                    level = firstRunToday ? "Medium" : "Low";
                    break;
                case 1:
                    level = "Medium";
                    break;
                case 2:
                    level = "High";
                    break;
                default:
                    break;
            }
            keywords.add("UserGroup:" + level);
        }

        if (deepUser && isKeywordTypeAllowed(OxKeywordType.DEEP_USER)) {
            keywords.add("DepthUser:true");
        }

        if (isKeywordTypeAllowed(OxKeywordType.IS_NEW_USER) && isNewUser()) {
            keywords.add("is_new_user:true");
        }

        if (isKeywordTypeAllowed(OxKeywordType.AD_LTV)) {
            double currentLtv = AdLtvTracker.getLtv();
            double mediumThreshold = OxRemoteConfigHelper.getAdLtvMedium();
            double highThreshold = OxRemoteConfigHelper.getAdLtvHigh();
            String ltvKeyword;
            // Misordered thresholds log an error and add no LTV keyword; otherwise with medium 0.5
            // and high 2.0, an LTV of 1.2 falls in LTV_Medium.
            if (mediumThreshold >= highThreshold) {
                AdLogger.logError("High ltv should be bigger than medium ltv");
            } else {
                if (currentLtv < mediumThreshold) {
                    ltvKeyword = "LTV_Low";
                } else if (currentLtv < highThreshold) {
                    ltvKeyword = "LTV_Medium";
                } else {
                    ltvKeyword = "LTV_High";
                }
                keywords.add("LTV:" + ltvKeyword);
            }
        }

        AppLovinSdk.getInstance(context).getTargetingData().setKeywords(keywords);
        AdLogger.logDebug("ApplovinKeywords:" + keywords);
    }

    /**
     * Every bit of type must be set in the remote mask; e.g. mask 5 allows types 1 and 4 but not
     * 2.
     */
    public final boolean isKeywordTypeAllowed(int type) {
        int typeFlags = OxRemoteConfigHelper.getAllowedKeywordType();
        return (typeFlags & type) == type;
    }

    /**
     * Needs both an Adjust attribution and a manager context; an empty adid is not sent.
     */
    public void reportAdjustId() {
        AdjustAttribution attribution = Adjust.getDefaultInstance().getAttribution();
        if (attribution == null) {
            return;
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        setAdjustIdProperty(attribution.adid, firebaseAnalytics);
    }

    public final void setAdjustIdProperty(String adjustId, FirebaseAnalytics firebaseAnalytics) {
        if (TextUtils.isEmpty(adjustId)) {
            return;
        }
        firebaseAnalytics.setUserProperty("adjust_id", adjustId);
        AdLogger.logDebug("Setting Analytics User Property:" + "adjust_id" + "," + adjustId);
    }

    /**
     * Unlike the Adjust id, the value is passed on without any emptiness check.
     */
    public void setLtvProperty(Context context, String userProperty) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.setUserProperty("lt_ad_value", userProperty);
        AdLogger.logDebug("Setting Analytics User Property:" + "lt_ad_value" + "," + userProperty);
    }
}
