/*
 * Typed remote config lookups by key, each with a fallback default supplied by the caller.
 */
package com.adsdk.admob;

public interface RemoteConfigReader {
    String getString(String key, String defTo);
    int getInt(String key, int defTo);
    double getDouble(String key, double defTo);
    boolean getBoolean(String key, boolean defTo);
}
