/*
 * Turns SDK events into named Bundles and sends each one through report, which logs it, passes it
 * to AnalyticsTracker and then to the AdEventCallback the app set on OxAdSdkManager, if any. Ad
 * lifecycle methods build their Bundle from the nested adParams overloads: first the three-key
 * base, then size, network, waterfall, response count and creative id, and then revenue. The two
 * Async methods post report to ThreadManager's IO handler instead of calling it directly. LTV tier
 * events sent through reportEventByLevel are also counted per event name in the
 * OxSDK_event_frequency preferences, and getEventFrequency reads those counts back.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.adsdk.android.ads.AdEventCallback;
import com.adsdk.android.ads.OxAdSdkManager;

/**
 * Reports the SDK's events (ad lifecycle, revenue, LTV tiers, consent) to Firebase and Adjust
 * through {@link AnalyticsTracker}, and to the app's {@link AdEventCallback}.
 */
public abstract class AdEventReporter {
    private static final String TAG = "OxAdEvent";
    /**
     * Names of LTV tier events start with this. reportEventByLevel counts only names with this
     * prefix, and getEventFrequency builds its lookup key from the same prefix.
     */
    private static final String LTV_TIER_EVENT_PREFIX = "AdLTV_OneDay_Top";

    /**
     * @param eventType one of {@link com.adsdk.android.ads.constants.CountedEvents}
     * @return how many times the LTV tier event of that type has been reported
     */
    public static int getEventFrequency(int eventType) {
        Context context = OxAdSdkManager.getInstance().getContext();
        // Without a context no preferences can be read, so the count is reported as 0.
        if (context == null) {
            return 0;
        }
        // The key is prefix + type × 10 + "Percent", so type 3 reads AdLTV_OneDay_Top30Percent. It
        // matches only counts that reportEventByLevel stored under exactly that event name, and a
        // key never written reads 0.
        return getFrequencyPrefs(context).getInt(LTV_TIER_EVENT_PREFIX + eventType * 10 + "Percent", 0);
    }

    /**
     * Reports an event the app tracks through the SDK.
     */
    public static void reportSdkInfo(String eventName, Bundle params) {
        report(eventName, params);
    }

    /**
     * Reports an SDK event; LTV tier events are counted too.
     */
    public static void reportEventByLevel(String eventName, Bundle params) {
        Context context = OxAdSdkManager.getInstance().getContext();
        // Counting needs both a context and the tier prefix. Any other event, or a call made
        // before the manager has a context, is reported without being counted.
        if (context != null && eventName.startsWith(LTV_TIER_EVENT_PREFIX)) {
            int count = getFrequencyPrefs(context).getInt(eventName, 0);
            // Stores count + 1 under the full event name. apply updates the in-memory preferences
            // at once and writes to disk later, so getEventFrequency sees the new count right
            // away.
            getFrequencyPrefs(context).edit().putInt(eventName, count + 1).apply();
        }
        // The event is reported whether or not it was counted.
        report(eventName, params);
    }

    public static void reportAdRequest(String adFormat, String adUnitId, String placement) {
        report("Ad_Request", adParams(adFormat, adUnitId, placement));
    }

    public static void reportAdLoadedAsync(String adFormat, String adUnitId, String placement, long duration,
                                           String size, String networkName, String waterfallName,
                                           int responseCount, long latencyMillis, String creativeId, double revenue) {
        // The Bundle is filled completely on the caller's thread before posting, so the posted
        // task reads a finished Bundle.
        Bundle params = adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId, revenue);
        params.putLong("Duration", duration);
        params.putLong("Latency", latencyMillis);
        // report runs later on the IO handler's thread, not inside this call. Ad_Loaded may
        // therefore reach listeners after an event that is reported synchronously afterwards.
        ThreadManager.getInstance().getIoHandler().post(() -> report("Ad_Loaded", params));
    }

    public static void reportAdFailed(String adFormat, String adUnitId, String placement, String errorMessage,
                                      long duration) {
        Bundle params = adParams(adFormat, adUnitId, placement);
        params.putString("ErrorMessage", errorMessage);
        params.putLong("Duration", duration);
        report("Ad_Load_Failed", params);
    }

    /**
     * Reports that the app asked to show an ad, with the limitation that kept it from showing, if any.
     */
    public static void reportAdShow(String adFormat, String adUnitId, String placement, String limitation) {
        Bundle params = adParams(adFormat, adUnitId, placement);
        params.putString("Limitation", limitation);
        report("Ad_Show", params);
    }

    public static void reportAdShowing(String adFormat, String adUnitId, String placement, String networkName,
                                       String creativeId) {
        Bundle params = adParams(adFormat, adUnitId, placement);
        params.putString("NetworkName", networkName);
        params.putString("CreativeId", creativeId);
        report("Ad_Showing", params);
    }

    public static void reportAdImpression(String adFormat, String adUnitId, String placement, String size,
                                          String networkName, String waterfallName, int responseCount,
                                          long latencyMillis, String creativeId, double revenue) {
        Bundle params = adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId, revenue);
        params.putLong("Latency", latencyMillis);
        report("Ad_Impression", params);
    }

    public static void reportAdShowFailed(String adFormat, String adUnitId, String placement, String size,
                                          String networkName, String waterfallName, int responseCount,
                                          String creativeId, String errorMessage, long duration) {
        // Uses the overload without revenue, so Ad_Show_Failed carries no Revenue key.
        Bundle params = adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId);
        params.putString("ErrorMessage", errorMessage);
        params.putLong("Duration", duration);
        report("Ad_Show_Failed", params);
    }

    public static void reportAdClick(String adFormat, String adUnitId, String placement, String size,
                                     String networkName, String waterfallName, int responseCount,
                                     String creativeId, double revenue) {
        report("Ad_Click", adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId, revenue));
    }

    public static void reportAdCloseAsync(String adFormat, String adUnitId, String placement, String size,
                                          String networkName, String waterfallName, int responseCount,
                                          long latencyMillis, String creativeId, double revenue,
                                          long showingDuration) {
        Bundle params = adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId, revenue);
        params.putLong("Latency", latencyMillis);
        params.putLong("ShowingDuration", showingDuration);
        // Like Ad_Loaded, Ad_Close is handed to the IO handler and can arrive after a synchronous
        // event sent later.
        ThreadManager.getInstance().getIoHandler().post(() -> report("Ad_Close", params));
    }

    /**
     * Reports that the user earned the reward of a rewarded ad.
     */
    public static void reportAdGottenCredit(String adFormat, String adUnitId, String placement, String size,
                                            String networkName, String waterfallName, int responseCount,
                                            String creativeId, double revenue) {
        report("Ad_Reward", adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId, revenue));
    }

    /**
     * Reports an ad that was not loaded or shown because the app's memory use reached the remote limit.
     */
    public static void reportMemoryLimited(String adFormat, String adUnitId, String placement) {
        report("Ad_Memory_Limited", adParams(adFormat, adUnitId, placement));
    }

    /**
     * Every public method ends here. The order is debug log, AnalyticsTracker, the optional ad
     * impression log, then the app callback; a null callback only skips the last step.
     */
    private static void report(String eventName, Bundle params) {
        AdLogger.logDebugTagged(TAG, eventName + " " + params);
        AnalyticsTracker.logEventFromManager(eventName, params);
        // No method here emits Ad_Impression_Revenue itself; it arrives by name through
        // reportSdkInfo or reportEventByLevel. It also goes to logAdImpression only when params is
        // non-null and the manager's flag is on.
        if ("Ad_Impression_Revenue".equals(eventName) && params != null
                && OxAdSdkManager.getInstance().isLogFirebaseAdImpressionEvent()) {
            AnalyticsTracker.logAdImpression(params);
        }
        AdEventCallback callback = OxAdSdkManager.getInstance().getAdEventCallback();
        if (callback != null) {
            callback.onTrackEvent(eventName, params);
        }
    }

    /**
     * Base keys that every ad event carries; the other overloads build on this one.
     */
    private static Bundle adParams(String adFormat, String adUnitId, String placement) {
        Bundle params = new Bundle();
        params.putString("AdFormat", adFormat);
        params.putString("AdUnitId", adUnitId);
        params.putString("Placement", placement);
        return params;
    }

    /**
     * Adds Revenue as a double on top of the eight-argument overload's keys.
     */
    private static Bundle adParams(String adFormat, String adUnitId, String placement, String size,
                                   String networkName, String waterfallName, int responseCount,
                                   String creativeId, double revenue) {
        Bundle params = adParams(adFormat, adUnitId, placement, size, networkName, waterfallName, responseCount,
                creativeId);
        params.putDouble("Revenue", revenue);
        return params;
    }

    /**
     * reportAdShowFailed uses this overload directly. The loaded, impression, click, close and
     * reward events reach it through the revenue overload.
     */
    private static Bundle adParams(String adFormat, String adUnitId, String placement, String size,
                                   String networkName, String waterfallName, int responseCount, String creativeId) {
        Bundle params = adParams(adFormat, adUnitId, placement);
        params.putString("Size", size);
        params.putString("NetworkName", networkName);
        params.putString("Waterfall", waterfallName);
        params.putInt("ResponseCount", responseCount);
        params.putString("CreativeId", creativeId);
        return params;
    }

    private static SharedPreferences getFrequencyPrefs(Context context) {
        // getEventFrequency and reportEventByLevel both go through this, so they read and write
        // the same file.
        return context.getSharedPreferences("OxSDK_event_frequency", Context.MODE_PRIVATE);
    }
}
