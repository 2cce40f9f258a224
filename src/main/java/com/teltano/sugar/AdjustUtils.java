/*
 * Sends events, ad revenue and Play Store subscriptions to the Adjust SDK. Event names are mapped
 * to Adjust tokens through Sugar. Events whose name has no token are silently skipped. When a
 * Bundle carries both value and currency, those two keys become the event revenue, and every other
 * non-empty entry becomes a callback parameter.
 */
package com.teltano.sugar;

import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPlayStoreSubscription;

public class AdjustUtils {
    public static final String PARAM_KEY_VALUE = "value";
    public static final String PARAM_KEY_CURRENCY = "currency";
    public static final String PARAM_KEY_REVENUE = "revenue";
    public static final String PARAM_KEY_NETWORK_NAME = "networkName";
    public static final String PARAM_KEY_ADUNITIDENTIFIER = "adUnitIdentifier";
    public static final String PARAM_KEY_PLACEMENT = "placement";

    public static void reportEvent(String eventName) {
        reportEvent(eventName, null);
    }

    /**
     * A name with no configured token resolves to an empty or null token, which
     * reportEventWithToken ignores.
     */
    public static void reportEvent(String eventName, Bundle params) {
        var token = Sugar.getAdjustEventToken(eventName);
        reportEventWithToken(token, params);
    }

    public static void reportEventWithToken(String token, Bundle params) {
        if (TextUtils.isEmpty(token))
            return;

        AdjustEvent event = new AdjustEvent(token);

        boolean hasRevenue = false;

        if (params != null) {
            // Revenue is set only when both keys are present; with only one of them, that key is
            // sent as an ordinary callback parameter.
            if (params.containsKey(PARAM_KEY_VALUE) && params.containsKey(PARAM_KEY_CURRENCY)) {
                // set revenue
                event.setRevenue(Double.parseDouble(String.valueOf(params.get(PARAM_KEY_VALUE))), params.getString(PARAM_KEY_CURRENCY));

                hasRevenue = true;
            }

            for (String key : params.keySet()) {
                // The revenue keys are excluded only when they were actually used as revenue.
                if (hasRevenue) {
                    if (PARAM_KEY_VALUE.equals(key) || PARAM_KEY_CURRENCY.equals(key))
                        continue;
                }

                // Non-string values are stringified, so an int 5 becomes "5". Null values and
                // empty strings are left out.
                String value = params.get(key) == null ? "" : "" + params.get(key);
                if (!TextUtils.isEmpty(value)) {
                    event.addCallbackParameter(key, value);
                }
            }
        }

        Adjust.trackEvent(event);
    }

    public static void trackAdRevenue(String source, double revenue, String adNetworkName, String adUnit, String placement) {
        AdjustAdRevenue adRevenue = new AdjustAdRevenue(source);
        // Ad revenue is always reported in USD, so callers must pass a USD amount.
        adRevenue.setRevenue(revenue, "USD");
        adRevenue.setAdRevenueNetwork(adNetworkName);
        adRevenue.setAdRevenueUnit(adUnit);
        adRevenue.setAdRevenuePlacement(placement);

        Adjust.trackAdRevenue(adRevenue);
    }

    public static void trackSubscription(long price, String currency, String sku, String orderId, String signature, String purchaseToken, long purchaseTime) {
        AdjustPlayStoreSubscription subscription = new AdjustPlayStoreSubscription(
                price, currency, sku, orderId, signature, purchaseToken);
        subscription.setPurchaseTime(purchaseTime);

        Adjust.trackPlayStoreSubscription(subscription);
    }
}
