/*
 * Uploads Google Play subscription purchase tokens to a verifier server and asks it which
 * configured subscriptions are still active. uploadPurchaseToken(Purchase) first stores the token
 * and a "purchased" flag in SharedPreferences, then posts it; the stored token is cleared only
 * after a successful response. checkPurchases, which does nothing until setVerifierServer is given
 * a non-empty value, retries any stored token and then queries subscription status. Each status
 * result is passed to GooglePay.notifySubscriptionExpired.
 */
package com.teltano.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.teltano.sugar.BaseApp;
import com.teltano.sugar.Sugar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 到服务器那里验证各种订阅等等
 */
public class IapVerifier {
    private GooglePay mGooglePay;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private String mVerifierServer;

    IapVerifier(GooglePay pay) {
        mGooglePay = pay;
    }

    /**
     * Skips the query unless subscription items exist, a purchase was recorded on this device and
     * a user token is present. Items are joined with commas, for example ["a","b"] gives
     * subscription=a,b.
     */
    private void checkSubscriptionStatus() {
        ArrayList<String> items = mGooglePay.getSubscriptionItems();
        if(items.isEmpty()) return;
        if(!hasSubscriptionPurchase()) return;
        if(TextUtils.isEmpty(Sugar.getUserToken())) return;

        String subscriptions = TextUtils.join(",", items);

        OkHttpClient client = new OkHttpClient.Builder().build();
        String url = mVerifierServer + "/api/purchase/google/subscription/query?subscription=" + subscriptions;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("X-SNB-SESSION-TOKEN", Sugar.getUserToken())
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                debug("Failed:" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if(body == null) return;
                    String text = body.string();
                    debug("verify result:" + text);
                    // The status code is not checked: a body that is not a JSON array throws and
                    // is caught. A missing "active" reads as false, so that subscription is
                    // reported as expired.
                    JSONArray jsonList = new JSONArray(text);
                    for(int i = 0; i < jsonList.length(); ++i) {
                        JSONObject data = jsonList.getJSONObject(i);
                        String subscriptionId = data.optString("subscriptionId");
                        boolean isExpired = !data.optBoolean("active");
                        mGooglePay.notifySubscriptionExpired(subscriptionId, isExpired);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private SharedPreferences getPrefs() {
        return BaseApp.getApp().getSharedPreferences("iap", Context.MODE_PRIVATE);
    }

    /**
     * Only one token is kept; returns null when none is stored or the stored text fails to parse.
     */
    private JSONObject loadCachedPurchaseToken() {
        String items = getPrefs().getString("token", null);
        if (items != null) {
            try {
                return new JSONObject(items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static void debug(String msg) {
    }

    private void removePurchaseTokenCache() {
        getPrefs().edit().remove("token").apply();
    }

    /**
     * Overwrites any earlier token. removePurchaseTokenCache deletes only "token", so "purchased"
     * stays true once set.
     */
    private void savePurchaseToken(JSONObject data) {
        getPrefs().edit()
                .putString("token", data.toString())
                .putBoolean("purchased", true)
                .apply();
    }

    private void uploadPendingPurchaseToken() {
        JSONObject token = loadCachedPurchaseToken();
        if (token != null) {
            uploadPurchaseToken(token);
        }
    }

    /**
     * Both steps are asynchronous, so the validate and query replies can arrive in either order.
     */
    void checkPurchases() {
        if(TextUtils.isEmpty(mVerifierServer)) {
            debug("Verify Server was not configured");
            return;
        }
        uploadPendingPurchaseToken();
        checkSubscriptionStatus();
    }

    boolean hasSubscriptionPurchase() {
        return getPrefs().getBoolean("purchased", false);
    }


    public void setVerifierServer(String server) {
        mVerifierServer = server;
    }

    /**
     * If a put fails, the partly filled object is still saved and sent. Saving first means a
     * failed post is retried by the next checkPurchases.
     */
    void uploadPurchaseToken(Purchase purchase) {
        JSONObject data = new JSONObject();
        try {
            data.put("subscriptionId", GooglePay.getProductId(purchase));
            data.put("purchaseToken", purchase.getPurchaseToken());
        }
        catch(Exception e) {}
        savePurchaseToken(data);
        uploadPurchaseToken(data);
    }
    /**
     * Any 2xx reply clears the stored token whatever the body says; failures and other status
     * codes leave it for uploadPendingPurchaseToken.
     */
    private void uploadPurchaseToken(JSONObject data) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        RequestBody body = RequestBody.create(JSON, data.toString());
        Request request = new Request.Builder()
                .url(mVerifierServer + "/api/purchase/google/subscription/validate")
                .addHeader("X-SNB-SESSION-TOKEN", Sugar.getUserToken())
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
                if (response.isSuccessful()) {
                    removePurchaseTokenCache();
                }
            }
        });
    }
}
