/*
 * Forwards ad revenue and analytics events to Adjust. trackEvent first turns an
 * "Ad_Impression_Revenue" bundle into an ad revenue record. Then, for any event name that has a
 * token in the configured Adjust token map, it sends an Adjust event. That event carries the
 * bundle's entries as callback parameters and, when present, its value and currency as revenue.
 */
package com.adsdk.admob;

import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.adsdk.android.ads.OxAdjustTokens;

import java.util.Set;

public abstract class AdjustTracker {

    public static void trackAdRevenue(String adPlatform,
                                      double revenue, String networkName,
                                      String adUnitIdentifier, String placement) {
        AdjustAdRevenue adRevenue;
        // Any platform other than "AdMob", including null, is reported with the MAX source.
        if ("MAX".equals(adPlatform)) {
            adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        } else if ("AdMob".equals(adPlatform)) {
            adRevenue = new AdjustAdRevenue("admob_sdk");
        } else {
            adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        }
        // Revenue is recorded in USD whatever the bundle holds.
        adRevenue.setRevenue(revenue, "USD");
        adRevenue.setAdRevenueNetwork(networkName);
        adRevenue.setAdRevenueUnit(adUnitIdentifier);
        adRevenue.setAdRevenuePlacement(placement);
        Adjust.trackAdRevenue(adRevenue);
    }

    public static void trackEvent(String eventName, Bundle bundle) {
        if ("Ad_Impression_Revenue".equals(eventName) && bundle != null) {
            String adPlatform = bundle.getString("ad_platform");
            // getDouble yields 0.0 for a missing key, so such a bundle tracks zero revenue.
            double revenue = bundle.getDouble("revenue");
            String networkName = bundle.getString("networkName");
            String adUnitIdentifier = bundle.getString("adUnitIdentifier");
            String placement = bundle.getString("placement");
            trackAdRevenue(adPlatform, revenue, networkName, adUnitIdentifier, placement);
        }

        OxAdjustTokens adjustTokens = AdEventTracker.getAdjustTokens();
        if (adjustTokens == null) {
            return;
        }
        String token = (String) adjustTokens.getTokensByEvent().get(eventName);
        // Events without a token stop here; only total_ads_revenue_fb logs a warning, others are
        // skipped silently.
        if (TextUtils.isEmpty(token)) {
            if ("total_ads_revenue_fb".equals(eventName)) {
                AdLogger.logWarning("The token of event " + eventName + " isn't provider.So it will not be tracked to Adjust");
            }
            return;
        }

        AdjustEvent adjustEvent = new AdjustEvent(token);
        boolean containsRevenue = false;
        if (bundle != null) {
            // Revenue is set only when both keys exist, and those two keys are then left out of
            // the callback parameters.
            if (bundle.containsKey("value") && bundle.containsKey("currency")) {
                containsRevenue = true;
                adjustEvent.setRevenue(
                        bundle.getDouble("value"),
                        bundle.getString("currency")
                );
            }
            Set<String> keySet = bundle.keySet();
            for (String key : keySet) {
                if (containsRevenue) {
                    if ("value".equals(key)) {
                        continue;
                    }
                    if ("currency".equals(key)) {
                        continue;
                    }
                }
                // Remaining values are stringified, e.g. Integer 3 becomes "3"; null values and
                // empty text are not added.
                String value = bundle.get(key) == null ? "" : bundle.get(key) + "";
                if (!TextUtils.isEmpty(value)) {
                    adjustEvent.addCallbackParameter(key, value);
                }
            }
        }

        Adjust.trackEvent(adjustEvent);
    }
}
