/*
 * Sends analytics events to Firebase Analytics and then passes the same name and bundle on to
 * AdjustTracker. logEvent is the main entry point, and logEventFromManager supplies the SDK
 * manager's context to it. logAdImpression maps an ad revenue bundle onto Firebase's ad_impression
 * parameters. Exceptions from the Firebase step are caught and printed, so forwarding still runs.
 */
package com.adsdk.admob;

import android.content.Context;
import android.os.Bundle;

import com.adsdk.android.ads.OxAdSdkManager;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class AnalyticsTracker {

    public static void logEvent(Context context, String eventName, Bundle eventValue) {
        // A null context drops the event completely, including the forward to AdjustTracker.
        if (context == null) {
            return;
        }

        Context appCtx = context.getApplicationContext();
        logFirebaseEvent(appCtx, eventName, eventValue);

        // Runs even when the Firebase step failed, because logFirebaseEvent catches its own
        // exceptions.
        forwardEvent(eventName, eventValue);
    }

    public static void logEventFromManager(String eventName, Bundle eventValue) {
        logEvent(OxAdSdkManager.getInstance().getContext(), eventName, eventValue);
    }

    public static void logFirebaseEvent(Context context,String eventName, Bundle eventValue) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

            // KeywordManager.reportAdjustId runs before every Firebase event. If it throws, that
            // event is not logged to Firebase, and the exception is caught below.
            KeywordManager.getInstance().reportAdjustId();

            firebaseAnalytics.logEvent(eventName, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logAdImpression(Bundle eventValue) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(OxAdSdkManager.getInstance().getContext());

            Bundle params = new Bundle();
            // Keys missing from the source bundle become null strings here, and a missing revenue
            // reads as 0.0, so the impression is still logged. A null bundle ends in the catch
            // below, and nothing is logged.
            params.putString("ad_platform", eventValue.getString("ad_platform"));
            params.putString("ad_source", eventValue.getString("networkName"));
            params.putString("ad_format", eventValue.getString("adformat"));
            params.putString("ad_unit_name", eventValue.getString("adUnitIdentifier"));
            params.putDouble("value", eventValue.getDouble("revenue"));
            // Revenue is always tagged as USD.
            params.putString("currency", "USD");
            firebaseAnalytics.logEvent("ad_impression", params);
        } catch (Throwable e) {
            AdLogger.logDebugTagged("onTrackEvent error: ", e.getMessage());
        }
    }

    public static void forwardEvent(String eventName, Bundle eventValue) {
        AdjustTracker.trackEvent(eventName, eventValue);
    }
}
