/*
 * Holds ad settings in a Bundle seeded from a string map and reads them back as strings, booleans
 * or ints. The typed getters parse a value stored as a string, or else read a value stored by the
 * typed setters.
 */
package com.teltano.ad;

import android.os.Bundle;

import java.util.Map;

public class AdConfig {
    final public static String BOTTOM_MARGIN = "bottom";
    final public static String REPORT_AD_IMPRESSION = "reportAdImp";
    final public static String REPORT_ARO = "reportAro";
    final public static String REPORT_TOTAL_REVENUE = "reportTotalRv";
    private Bundle mBundle = new Bundle();

    public AdConfig(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            mBundle.putString(entry.getKey(), entry.getValue());
        }
    }

    public boolean getBool(String key) {
        Object value = mBundle.get(key);
        // A string is parsed, so "true" in any case gives true and anything else gives false; a
        // missing key is not a String, so getBoolean returns false.
        return value instanceof String ? Boolean.parseBoolean((String) value) : mBundle.getBoolean(key);
    }
    public int getInt(String key) {
        Object value = mBundle.get(key);
        // A non-numeric string throws NumberFormatException here; a missing key falls through to
        // getInt and yields 0.
        return value instanceof String ? Integer.parseInt((String) value) : mBundle.getInt(key);
    }
    public String getString(String key) { return mBundle.getString(key); }

    public void putBool(String key, boolean v) {
        mBundle.putBoolean(key, v);
    }
    public void putInt(String key, int v) { mBundle.putInt(key, v); }
}
