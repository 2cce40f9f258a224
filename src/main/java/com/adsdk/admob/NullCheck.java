/*
 * Throws ClassCastException for any non-null argument and returns only for null.
 */
package com.adsdk.admob;

public abstract class NullCheck {

    public static void requireNull(Object preConditionObj) {
        if (preConditionObj != null) {
            throw new ClassCastException();
        }
    }
}
