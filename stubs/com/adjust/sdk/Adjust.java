// Stand-in for the Adjust SDK v4 (the real SDK is not served here): logs what it is given; onCreate makes the
// adid (kept for the process) and an attribution that holds only it, as no attribution server answers here.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class Adjust {
    private static final AdjustInstance sDefaultInstance = new AdjustInstance();

    public static AdjustInstance getDefaultInstance() {
        return sDefaultInstance;
    }

    public static synchronized void onCreate(AdjustConfig config) {
        Log.i("StandIn", "Adjust onCreate appToken=" + config.appToken + " environment=" + config.environment
                + " preinstallTracking=" + config.preinstallTrackingEnabled + " fbAppId=" + config.fbAppId);
        if (sDefaultInstance.attribution != null) return;
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.adid = UUID.randomUUID().toString().replace("-", "");
        sDefaultInstance.attribution = attribution;
        OnAttributionChangedListener listener = config.onAttributionChangedListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(attribution));
        }
    }

    /**
     * Only logs, whereas the real onResume and onPause mark session start and end for Adjust's
     * session tracking.
     */
    public static void onResume() {
        Log.i("StandIn", "Adjust onResume");
    }

    public static void onPause() {
        Log.i("StandIn", "Adjust onPause");
    }

    public static String getAdid() {
        AdjustAttribution attribution = sDefaultInstance.getAttribution();
        return attribution == null ? null : attribution.adid;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("StandIn", "Adjust trackEvent token=" + event.eventToken + " revenue=" + event.revenue + " " + event.currency
                + " orderId=" + event.orderId + " callbackParameters=" + event.callbackParameters);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("StandIn", "Adjust trackAdRevenue source=" + adRevenue.source + " revenue=" + adRevenue.revenue + " " + adRevenue.currency
                + " network=" + adRevenue.adRevenueNetwork + " unit=" + adRevenue.adRevenueUnit + " placement=" + adRevenue.adRevenuePlacement);
    }

    public static void trackPlayStoreSubscription(AdjustPlayStoreSubscription subscription) {
        Log.i("StandIn", "Adjust trackPlayStoreSubscription price=" + subscription.price + " " + subscription.currency
                + " sku=" + subscription.sku + " orderId=" + subscription.orderId + " signature=" + subscription.signature
                + " purchaseToken=" + subscription.purchaseToken + " purchaseTime=" + subscription.purchaseTime);
    }

    public static void setPushToken(String token, Context context) {
        Log.i("StandIn", "Adjust setPushToken " + token);
    }

    // Reads the Google advertising id off the main thread and hands it (null when unavailable) to the listener on the main thread.
    public static void getGoogleAdId(Context context, OnDeviceIdsRead listener) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            String id = null;
            try {
                id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
            } catch (Exception e) {
                Log.i("StandIn", "Adjust getGoogleAdId failed: " + e);
            }
            String result = id;
            new Handler(Looper.getMainLooper()).post(() -> listener.onGoogleAdIdRead(result));
        }).start();
    }
}
