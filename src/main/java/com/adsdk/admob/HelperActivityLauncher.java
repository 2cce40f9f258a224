/*
 * Opens the full-screen helper activity with an explicit Intent carrying the caller's tag, and
 * closes it with a package-limited ACTION_FINISH broadcast. Both calls do nothing when the context
 * is null.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.adsdk.android.ads.FullScreenAdHelperActivity;

/**
 * Starts the {@link FullScreenAdHelperActivity} that stays under a full-screen ad while it shows,
 * and finishes it when the ad has shown, failed or closed.
 */
public abstract class HelperActivityLauncher {

    public static void startHelperActivity(HelperActivityController controller, Context context, String tag) {
        if (context == null) {
            return;
        }
        AdLogger.logDebugTagged(tag, "start fullscreen ad helper activity.");
        Intent intent = new Intent(context, FullScreenAdHelperActivity.class);
        intent.putExtra("tag", tag);
        if (!(context instanceof Activity)) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that isn't an Activity, such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void finishHelperActivity(HelperActivityController controller, Context context, String tag) {
        if (context == null) {
            return;
        }
        AdLogger.logDebugTagged(tag, "finish fullscreen ad helper activity.");
        Intent intent = new Intent("com.oxsdk.intent.ACTION_FINISH");
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
