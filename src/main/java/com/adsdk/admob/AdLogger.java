/*
 * Writes Android log lines under one fixed tag, each gated by a single static debug switch. Each
 * line is prefixed with the active mediation platform when the SDK manager can report it. Tagged
 * variants put the caller's tag in brackets before the prefixed text.
 */
package com.adsdk.admob;

import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.constants.Platform;

public abstract class AdLogger {
    /**
     * Off by default, so nothing is logged until setDebugLogging(true). Being public and static,
     * it is shared by every caller.
     */
    public static boolean debugLogging = false;

    public static void setDebugLogging(boolean debuggable) {
        debugLogging = debuggable;
    }

    public static void logError(String message) {
        if (debugLogging) {
            Log.e("OxAdSdk", getMediationPrefix() + message);
        }
    }

    public static void logInfo(String message) {
        if (debugLogging) {
            Log.i("OxAdSdk", getMediationPrefix() + message);
        }
    }

    public static void logWarning(String message) {
        if (debugLogging) {
            Log.w("OxAdSdk", getMediationPrefix() + message);
        }
    }

    public static void logDebug(String message) {
        if (debugLogging) {
            Log.d("OxAdSdk", getMediationPrefix() + message);
        }
    }

    /**
     * Example: tag "Init" and message "ok" under MAX give "[Init] [Mediation: MAX], ok".
     */
    public static void logDebugTagged(String tag, String message) {
        if (debugLogging) {
            String text = getMediationPrefix() + message;
            Log.d("OxAdSdk", "[" + tag + "] " + text);
        }
    }

    public static void logErrorTagged(String tag, String message) {
        if (debugLogging) {
            String text = getMediationPrefix() + message;
            Log.e("OxAdSdk", "[" + tag + "] " + text);
        }
    }

    public static void logWarningTagged(String tag, String message) {
        if (debugLogging) {
            String text = getMediationPrefix() + message;
            Log.w("OxAdSdk", "[" + tag + "] " + text);
        }
    }

    /**
     * Returns an empty prefix until the manager is initialized and has a context, and for any
     * platform other than MAX or AdMob. The trailing comma and space let callers append the
     * message directly.
     */
    public static String getMediationPrefix() {
        if (!OxAdSdkManager.getInstance().isSdkInitialized()) {
            return "";
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        int platform = OxAdSdkManager.getInstance().getMediationPlatform(context);
        if (platform == Platform.MAX) {
            return "[Mediation: MAX], ";
        }
        if (platform == Platform.ADMOB) {
            return "[Mediation: AdMob], ";
        }
        return "";
    }
}
