/*
 * Builds a signed JSON record for each completed purchase, queues it in SharedPreferences and
 * posts it to the configured report URL. A record leaves the queue only when the server answers
 * with a JSON body whose "result" is true. reportPurchase collects purchase and device fields,
 * waits for the Google advertising id from Adjust, then signs, caches and sends the record.
 * reportPending resends every queued record. reportAdjustEvent separately tracks purchase revenue
 * with Adjust, using the product-to-token map given to setAdjustTokens.
 */
package com.teltano.iap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.teltano.sugar.BaseApp;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapReporter {
    /**
     * Appended after the sorted field values before hashing, so the receiving server has to sign
     * with the same key to check the "md5" field.
     */
    private static final String MD5_KEY = "YOUR_MD5_KEY";
    private GooglePay mGooglePay;
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private String mReportUrl;
    /**
     * Maps product id to Adjust event token; while this is null or empty, reportAdjustEvent sends
     * nothing.
     */
    private Map<String, String> mAdjustTokens;

    IapReporter(GooglePay pay) {
        mGooglePay = pay;
    }

    /**
     * Sorts the keys, joins their values with no separator and appends MD5_KEY before hashing. For
     * example, {"b":"2","a":"1"} hashes "12" followed by the key. Only fields present at call time
     * are covered by the "md5" value.
     */
    private void computeMd5(JSONObject data) throws JSONException {
        Iterator<String> keys = data.keys();
        ArrayList<String> keyList = new ArrayList<>();
        while (keys.hasNext()) {
            String key = keys.next();
            keyList.add(key);
        }
        Collections.sort(keyList);
        StringBuilder builder = new StringBuilder();
        for (String key : keyList) {
            String value = data.getString(key);
            builder.append(value);
        }
        String text = builder.append(MD5_KEY).toString();
        String sign = md5(text);
        data.put("md5", sign);
    }

    private static void debug(String msg) {
    }
    /**
     * Without a URL the record stays queued and is not sent. OkHttp runs the callbacks on its own
     * threads, so removeCache runs off the caller's thread.
     */
    private void doReportPurchase(final JSONObject data) {
        if(TextUtils.isEmpty(mReportUrl)) {
            debug("WARNING: report url is missing");
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .build();
        RequestBody body = RequestBody.create(JSON, data.toString());
        Request request = new Request.Builder()
                .url(mReportUrl)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                debug("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                debug("Success" + response.toString());
                // Only a 2xx reply whose body has "result": true clears the record. Network
                // failures, other status codes and unparsable bodies leave it queued for
                // reportPending.
                if (response.isSuccessful()) {
                    try {
                        String body = response.body().string();
                        JSONObject json = new JSONObject(body);
                        boolean result = json.optBoolean("result");
                        if(result) {
                            removeCache(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private SharedPreferences getPrefs() {
        return BaseApp.getApp().getSharedPreferences("iap_reporter", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, and
     * callers treat both as an empty queue.
     */
    private JSONArray loadCachedRequests() {
        String items = getPrefs().getString("requests", null);
        if (items != null) {
            try {
                return new JSONArray(items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Masking with 0xFF turns negative bytes into 0..255, and short results get a leading zero
     * (0x0A gives "a", then "0a"). The result is 32 lowercase hex characters, or "" if MD5 is
     * unavailable. getBytes uses the platform default charset.
     */
    private static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2)
                    h = String.format("0%s", h);
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Keeps every cached entry whose serialized text differs from data, which drops all identical
     * copies at once. An emptied queue removes the key, so loadCachedRequests then returns null.
     */
    private void removeCache(JSONObject data) {
        JSONArray items = loadCachedRequests();
        if (items == null) return;
        JSONArray newItems = new JSONArray();
        try {
            String targetJson = data.toString();
            for (int i = 0; i < items.length(); ++i) {
                JSONObject obj = items.getJSONObject(i);
                String json = obj.toString();
                if (!targetJson.equals(json)) {
                    newItems.put(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (newItems.length() > 0) {
            getPrefs().edit().putString("requests", newItems.toString()).apply();
        }
        else {
            getPrefs().edit().remove("requests").apply();
        }
    }
    /**
     * Appends without checking for an existing copy, so the same record can be queued more than
     * once.
     */
    private void saveCache(JSONObject data) {
        JSONArray items = loadCachedRequests();
        if (items == null) {
            items = new JSONArray();
        }
        items.put(data);
        getPrefs().edit().putString("requests", items.toString()).apply();
    }

    /**
     * Needs a token for the product and non-null details, or nothing is tracked. Revenue converts
     * micros to units, for example 4990000 becomes 4.99 in the product's currency.
     */
    void reportAdjustEvent(Purchase purchase, SkuDetails details) {
        if(mAdjustTokens == null || mAdjustTokens.isEmpty()) {
            debug("WARNING: Adjust tokens not initialized");
            return;
        }
        String token = mAdjustTokens.get(GooglePay.getProductId(purchase));
        if (token == null) {
            debug("WARNING: Cannot find adjust token for " + GooglePay.getProductId(purchase));
            return;
        }
        if (details == null) {
            debug("WARNING: No detail info");
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        event.setRevenue(details.getPriceAmountMicros() / 1000000.0, details.getPriceCurrencyCode());
        event.setOrderId(purchase.getOrderId());
        Adjust.trackEvent(event);
    }

    /**
     * Each record is posted without waiting for the others. Removal happens only in the async
     * callbacks, so a second call before the replies arrive sends the same records again.
     */
    public void reportPending() {
        JSONArray items = loadCachedRequests();
        if (items == null) return;

        for (int i = 0; i < items.length(); ++i) {
            try {
                JSONObject obj = items.getJSONObject(i);
                doReportPurchase(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * "purchaseTime" is the device clock when this runs, not a time read from the Purchase. A
     * failing put is ignored, which only leaves that field out.
     */
    @SuppressLint("HardwareIds")
    void reportPurchase(Purchase purchase) {
        Context context = BaseApp.getApp();
        JSONObject data = new JSONObject();
        try {
            data.put("uid", "");
            data.put("purchaseTime", "" + System.currentTimeMillis());
            data.put("packageName", context.getPackageName());
            data.put("productId", GooglePay.getProductId(purchase));
            data.put("orderId", purchase.getOrderId());
            data.put("purchaseToken", purchase.getPurchaseToken());
            data.put("adid", Adjust.getAdid());
            data.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        catch(JSONException ignored) {
        }
        // Looked up before the async callback so it is captured as a final value for the lambda.
        boolean isSubscription = mGooglePay.isSubscription(GooglePay.getProductId(purchase));
        // Signing, caching and sending all wait for this callback.
        Adjust.getGoogleAdId(BaseApp.getApp(), (gpsAdId) -> {
            try {
                data.put("gps_adid", gpsAdId);
                computeMd5(data);
                // Added after computeMd5, so "platform" and "order_type" are not covered by the
                // signature.
                data.put("platform", "android");
                data.put("order_type", isSubscription ? "Sub" : "IAP");
                // Queued before sending, so a failed or rejected post leaves the record for
                // reportPending.
                saveCache(data);
                doReportPurchase(data);
            }
            catch(JSONException ignored) {
            }
        });
    }

    public void setAdjustTokens(Map<String, String> tokens) {
        mAdjustTokens = tokens;
    }

    public void setReportUrl(String url) {
        mReportUrl = url;
    }
}
