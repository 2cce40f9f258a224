/*
 * Maps each of eleven event names to a caller-supplied token string. Callers fill a Builder
 * through chained tokenOf setters and call build(). The constructor reads each token through the
 * Builder's static getters and logs a warning for each one that is null or empty. It then stores
 * all eleven in tokensByEvent anyway, and getTokensByEvent returns that same map.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.admob.AdLogger;

import java.util.HashMap;
import java.util.Map;

public class OxAdjustTokens {

    /**
     * Keys are the eleven event names. A token never set is stored as a null value, so get() alone
     * cannot tell an unset token from an absent key.
     */
    public final Map tokensByEvent;


    public Map getTokensByEvent() {
        return tokensByEvent;
    }

    /**
     * Validation never throws; a missing token only logs a warning. For example, a builder with
     * only tokenOfTop10 set logs ten warnings and yields eleven keys, ten of them mapped to null.
     */
    public OxAdjustTokens(Builder builder) {
        // TextUtils.isEmpty is true for both null and "", so an unset token and an empty token get
        // the same warning.
        if (TextUtils.isEmpty(Builder.getTop10Token(builder))) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top10Percent");
        }
        if (TextUtils.isEmpty(Builder.getTop20Token(builder))) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top20Percent");
        }
        if (TextUtils.isEmpty(Builder.getTop30Token(builder))) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top30Percent");
        }
        if (TextUtils.isEmpty(Builder.getTop40Token(builder))) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top40Percent");
        }
        if (TextUtils.isEmpty(Builder.getTop50Token(builder))) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top50Percent");
        }
        if (TextUtils.isEmpty(Builder.getTop60Token(builder))) {
            AdLogger.logWarning("Lack of token for event:AdLTV_OneDay_Top60Percent");
        }
        if (TextUtils.isEmpty(Builder.getAdImpressionRevenueToken(builder))) {
            AdLogger.logWarning("Lack of token for event:Ad_Impression_Revenue");
        }
        if (TextUtils.isEmpty(Builder.getTotalAdsRevenue001Token(builder))) {
            AdLogger.logWarning("Lack of token for event:Total_Ads_Revenue_001");
        }
        if (TextUtils.isEmpty(Builder.getTotalAdsRevenueMToken(builder))) {
            AdLogger.logWarning("Lack of token for event:Total_Ads_Revenue_m");
        }
        if (TextUtils.isEmpty(Builder.getTotalAdsRevenueNToken(builder))) {
            AdLogger.logWarning("Lack of token for event:Total_Ads_Revenue_n");
        }
        if (TextUtils.isEmpty(Builder.getTotalAdsRevenueFbToken(builder))) {
            AdLogger.logWarning("Lack of token for event:total_ads_revenue_fb");
        }
        // A new map per instance holding the builder's current string references, so changing the
        // builder afterwards does not alter it.
        tokensByEvent = new HashMap();
        tokensByEvent.put("AdLTV_OneDay_Top10Percent", Builder.getTop10Token(builder));
        tokensByEvent.put("AdLTV_OneDay_Top20Percent", Builder.getTop20Token(builder));
        tokensByEvent.put("AdLTV_OneDay_Top30Percent", Builder.getTop30Token(builder));
        tokensByEvent.put("AdLTV_OneDay_Top40Percent", Builder.getTop40Token(builder));
        tokensByEvent.put("AdLTV_OneDay_Top50Percent", Builder.getTop50Token(builder));
        tokensByEvent.put("AdLTV_OneDay_Top60Percent", Builder.getTop60Token(builder));
        tokensByEvent.put("Ad_Impression_Revenue", Builder.getAdImpressionRevenueToken(builder));
        tokensByEvent.put("Total_Ads_Revenue_001", Builder.getTotalAdsRevenue001Token(builder));
        tokensByEvent.put("total_ads_revenue_fb", Builder.getTotalAdsRevenueFbToken(builder));
        tokensByEvent.put("Total_Ads_Revenue_m", Builder.getTotalAdsRevenueMToken(builder));
        tokensByEvent.put("Total_Ads_Revenue_n", Builder.getTotalAdsRevenueNToken(builder));
    }

    /**
     * Fields start null; each setter overwrites one field and returns the same builder for
     * chaining. A builder can be reused, and each build() takes a snapshot of its current values
     * into a new object.
     */
    public static class Builder {
        public String top10Token;
        public String top20Token;
        public String top30Token;
        public String top40Token;
        public String top50Token;
        public String top60Token;
        public String adImpressionRevenueToken;
        public String totalAdsRevenue001Token;
        public String totalAdsRevenueFbToken;
        public String totalAdsRevenueMToken;
        public String totalAdsRevenueNToken;

        /**
         * The static getters take the builder as an argument and return its raw field, null
         * included.
         */
        public static String getTop10Token(Builder builder) {
            return builder.top10Token;
        }

        public static String getTop20Token(Builder builder) {
            return builder.top20Token;
        }

        public static String getTotalAdsRevenueFbToken(Builder builder) {
            return builder.totalAdsRevenueFbToken;
        }

        public static String getTop30Token(Builder builder) {
            return builder.top30Token;
        }

        public static String getTop40Token(Builder builder) {
            return builder.top40Token;
        }

        public static String getTop50Token(Builder builder) {
            return builder.top50Token;
        }

        public static String getTop60Token(Builder builder) {
            return builder.top60Token;
        }

        public static String getAdImpressionRevenueToken(Builder builder) {
            return builder.adImpressionRevenueToken;
        }

        public static String getTotalAdsRevenue001Token(Builder builder) {
            return builder.totalAdsRevenue001Token;
        }

        public static String getTotalAdsRevenueMToken(Builder builder) {
            return builder.totalAdsRevenueMToken;
        }

        public static String getTotalAdsRevenueNToken(Builder builder) {
            return builder.totalAdsRevenueNToken;
        }

        public OxAdjustTokens build() {
            return new OxAdjustTokens(this);
        }

        /**
         * Token for the Ad_Impression_Revenue event.
         */
        public Builder tokenOfAdImpressionRevenue(@NonNull String token) {
            // The NonNull annotation is not checked here; an empty string is stored as given and
            // makes the constructor warn.
            this.adImpressionRevenueToken = token;
            return this;
        }

        /**
         * Token for the AdLTV_OneDay_Top10Percent event.
         */
        public Builder tokenOfTop10(@NonNull String token) {
            this.top10Token = token;
            return this;
        }

        /**
         * Token for the AdLTV_OneDay_Top20Percent event.
         */
        public Builder tokenOfTop20(@NonNull String token) {
            this.top20Token = token;
            return this;
        }

        /**
         * Token for the AdLTV_OneDay_Top30Percent event.
         */
        public Builder tokenOfTop30(@NonNull String token) {
            this.top30Token = token;
            return this;
        }

        /**
         * Token for the AdLTV_OneDay_Top40Percent event.
         */
        public Builder tokenOfTop40(@NonNull String token) {
            this.top40Token = token;
            return this;
        }

        /**
         * Token for the AdLTV_OneDay_Top50Percent event.
         */
        public Builder tokenOfTop50(@NonNull String token) {
            this.top50Token = token;
            return this;
        }

        /**
         * Token for the AdLTV_OneDay_Top60Percent event.
         */
        public Builder tokenOfTop60(@NonNull String token) {
            this.top60Token = token;
            return this;
        }

        /**
         * Token for the Total_Ads_Revenue_001 event.
         */
        public Builder tokenOfTotalAdsRevenue001(@NonNull String token) {
            this.totalAdsRevenue001Token = token;
            return this;
        }

        /**
         * Token for the total_ads_revenue_fb event.
         */
        public Builder tokenOfTotalAdsRevenueFB(@NonNull String token) {
            // Stored under the lowercase key total_ads_revenue_fb, unlike the other revenue keys.
            this.totalAdsRevenueFbToken = token;
            return this;
        }

        /**
         * Token for the Total_Ads_Revenue_m event.
         */
        public Builder tokenOfTotalAdsRevenueM(@NonNull String token) {
            this.totalAdsRevenueMToken = token;
            return this;
        }

        /**
         * Token for the Total_Ads_Revenue_n event.
         */
        public Builder tokenOfTotalAdsRevenueN(@NonNull String token) {
            this.totalAdsRevenueNToken = token;
            return this;
        }
    }

}
