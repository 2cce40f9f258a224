// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (the real SDK is not served here).
package com.google.firebase.remoteconfig;

import java.util.Locale;

public class FirebaseRemoteConfigValue {
    private final String mValue;
    private final int mSource;

    FirebaseRemoteConfigValue(String value, int source) {
        mValue = value;
        mSource = source;
    }

    public String asString() {
        return mValue;
    }

    public long asLong() {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0L;
        try {
            return Long.parseLong(mValue.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + mValue + "] cannot be converted to a long.", e);
        }
    }

    public double asDouble() {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return 0.0;
        try {
            return Double.parseDouble(mValue.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + mValue + "] cannot be converted to a double.", e);
        }
    }

    public boolean asBoolean() {
        if (mSource == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) return false;
        String v = mValue.trim().toLowerCase(Locale.ROOT);
        if (v.matches("1|true|t|yes|y|on")) return true;
        if (v.matches("0|false|f|no|n|off|")) return false;
        throw new IllegalArgumentException("[Value: " + mValue + "] cannot be interpreted as a boolean.");
    }

    public int getSource() {
        return mSource;
    }
}
