/*
 * The constants name the keys under which ad unit ids are looked up in a map supplied at
 * construction.
 */
package com.teltano.ad;

import java.util.Map;

public class UnitIds {
    public static final String MAX_REWARD = "max_reward";
    public static final String MAX_INTERSTITIAL = "max_interstitial";
    public static final String MAX_BANNER = "max_banner";
    public static final String MAX_OPEN_INTERSTITIAL = "max_open_inter";
    public static final String ADMOB_REWARD = "admob_reward";
    public static final String ADMOB_INTERSTITIAL = "admob_interstitial";
    public static final String ADMOB_BANNER = "admob_banner";
    public static final String ADMOB_OPEN_AD = "openAd";


    /**
     * Stored without copying, so later changes to the caller's map are seen by getId.
     */
    private Map<String, String> mIds;
    public UnitIds(Map<String, String> values) {
        mIds = values;
    }

    /**
     * Map.get returns null for a key with no entry.
     */
    public String getId(String key) {
        return mIds.get(key);
    }
}
