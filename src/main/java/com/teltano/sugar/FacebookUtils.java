/*
 * Logs Facebook app events through an AppEventsLogger that is created lazily from the application.
 * If the application is not yet available, the event is dropped and a warning is logged.
 */
package com.teltano.sugar;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

public class FacebookUtils {
    private static final String TAG = "Facebook";

    private static AppEventsLogger sAppEventLogger;

    /**
     * A null app leaves the cache empty, so creation is retried on the next call.
     */
    private static AppEventsLogger getLogger() {
        if (sAppEventLogger == null) {
            final var app = BaseApp.getApp();
            if (app == null)
                return null;

            sAppEventLogger = AppEventsLogger.newLogger(app);
        }

        return sAppEventLogger;
    }

    public static void logEvent(String name, Bundle params) {
        final var logger = getLogger();
        if (logger == null) {
            Log.w(TAG, "Can't init AppEventsLogger");
            return;
        }

        logger.logEvent(name, params);
    }
}
