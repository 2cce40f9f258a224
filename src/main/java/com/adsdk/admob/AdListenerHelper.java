/*
 * Holds one static hook for ad-opened notices; its body is empty, so calling it does nothing.
 */
package com.adsdk.admob;

public abstract class AdListenerHelper {

    public static void notifyAdOpened(AdEventListener listener) {
    }
}
