/*
 * Reads typed values from Firebase Remote Config and uses a value only when its source is remote.
 * Static values and in-app defaults are ignored in favour of the caller's default. Any exception
 * also returns the caller's default, whether it comes from a missing Firebase setup or from a
 * value that does not convert. As a result, each getter returns the default instead of throwing an
 * exception.
 */
package com.adsdk.admob;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

public class FirebaseRemoteConfigReader implements RemoteConfigReader {
    @Override
    public String getString(String key, String defaultValue) {
        String returnValue = defaultValue;
        try {
            FirebaseRemoteConfigValue frcValue = FirebaseRemoteConfig.getInstance().getValue(key);
            // A value whose source is default or static is skipped, so the caller's default wins
            // over in-app defaults.
            if (frcValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                try {
                    returnValue = frcValue.asString();
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        int returnValue = defaultValue;
        try {
            FirebaseRemoteConfigValue frcValue = FirebaseRemoteConfig.getInstance().getValue(key);
            if (frcValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                try {
                    // The value from asLong is narrowed to int by a cast, which keeps the low 32
                    // bits: a remote value of 4294967297 yields 1. A non-numeric value throws
                    // IllegalArgumentException and keeps the default.
                    returnValue = (int) frcValue.asLong();
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        double returnValue = defaultValue;
        try {
            FirebaseRemoteConfigValue frcValue = FirebaseRemoteConfig.getInstance().getValue(key);
            if (frcValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                try {
                    // A value that does not parse as a double keeps the default.
                    returnValue = frcValue.asDouble();
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean returnValue = defaultValue;
        try {
            FirebaseRemoteConfigValue frcValue = FirebaseRemoteConfig.getInstance().getValue(key);
            if (frcValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                try {
                    // Only strings that Firebase accepts as a boolean convert. Anything else
                    // throws IllegalArgumentException and leaves the default.
                    returnValue = frcValue.asBoolean();
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return returnValue;
    }
}
