/*
 * Connects an activity to the Play Billing library to sell in-app items and subscriptions, and
 * sends every purchase outcome back to that activity through notifyPayResult. The constructor
 * opens the billing connection, then loads product details and owned purchases once setup
 * succeeds. New purchases arrive in onPurchasesUpdated, while owned purchases arrive through
 * queryPurchases and restorePurchase. Both paths pass through handlePurchase, which consumes or
 * acknowledges the purchase and then tracks it. Product details are cached in two lists that the
 * price getters and pay flows read. mPurchasingSku ties a failed billing flow back to the product
 * that started it.
 */
package com.teltano.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.teltano.sugar.BaseApp;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * The class is its own PurchasesUpdatedListener, so billing-flow results from every
 * launchBillingFlow call come back to onPurchasesUpdated.
 */
public class GooglePay extends Pay implements PurchasesUpdatedListener {

    private static void debug(String msg) {
    }

    private SugarActivity mActivity;
    private BillingClient mBillingClient;

    /**
     * Stays null until the first in-app details query answers. It is then reused while it is
     * non-empty, so products are not queried again.
     */
    private List<SkuDetails> mSkuDetails;
    private List<SkuDetails> mSubscriptionSkuDetails;
    /**
     * Holds the product of the billing flow in progress so a failed update can be reported against
     * it. It is cleared after each onPurchasesUpdated call.
     */
    private String mPurchasingSku;

    private IapVerifier mVerifier;
    private IapReporter mReporter;

    /**
     * Turns billing response codes into the short strings passed to notifyPayResult.
     * getErrorString gives "unknown" for any code that is not in this map.
     */
    private final Map<Integer, String> mErrorCodes = new HashMap<>();

    public GooglePay(SugarActivity activity, String checkPurchaseUrl, String trackPurchaseUrl, Map<String, String> adjusts) {
        mActivity = activity;
        // enablePendingPurchases must be set before build, and setListener(this) sends purchase
        // updates to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build();

        // The connection opens asynchronously, so the detail and purchase queries below run only
        // after setup reports OK. If setup fails, the caches stay null and the pay methods query
        // again on demand.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // A null callback only warms the cache. Nothing waits on it at startup.
                    loadSkuDetails(null);
                    loadSubscriptionSkuDetails(null);
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // The verifier and reporter start right away, whether or not the billing connection is
        // ready yet.
        mVerifier = new IapVerifier(this);
        mVerifier.setVerifierServer(checkPurchaseUrl);
        mVerifier.checkPurchases();

        mReporter = new IapReporter(this);
        mReporter.setReportUrl(trackPurchaseUrl);
        mReporter.setAdjustTokens(adjusts);
        mReporter.reportPending();

        mErrorCodes.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "service_timeout");
        mErrorCodes.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "feature_not_supported");
        mErrorCodes.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "service_disconnected");
        mErrorCodes.put(BillingClient.BillingResponseCode.OK, "ok");
        mErrorCodes.put(BillingClient.BillingResponseCode.USER_CANCELED, "user_canceled");
        mErrorCodes.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "service_unavailable");
        mErrorCodes.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "billing_unavailable");
        mErrorCodes.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item_unavailable");
        mErrorCodes.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "developer_error");
        mErrorCodes.put(BillingClient.BillingResponseCode.ERROR, "error");
        mErrorCodes.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "item_already_owned");
        mErrorCodes.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "item_not_owned");
    }

    /**
     * Only the cached subscription id is kept in this preferences file.
     */
    private SharedPreferences getPrefs() {
        return BaseApp.getApp().getSharedPreferences("GooglePayV1", Context.MODE_PRIVATE);
    }

    /**
     * An unacknowledged purchase still needs consuming or acknowledging, so it goes through
     * handlePurchase. An acknowledged non-subscription item is reported as a success on every
     * call, so the activity hears about each owned item again at startup and on restore. An
     * acknowledged subscription is reported, and its token uploaded, only while the verifier holds
     * no subscription purchase.
     */
    private void handleHistoryPurchases(List<Purchase> purchases) {
        if (purchases == null || purchases.isEmpty()) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (!purchase.isAcknowledged()) {
                handlePurchase(purchase);
            } else {
                if (isSubscription(getProductId(purchase))) {
                    if (!mVerifier.hasSubscriptionPurchase()) {
                        // 已确认但尚未验证的订阅：补发结果并上传 token
                        mActivity.notifyPayResult(
                                getProductId(purchase),
                                true,
                                BillingClient.BillingResponseCode.OK,
                                getErrorString(BillingClient.BillingResponseCode.OK)
                        );
                        mVerifier.uploadPurchaseToken(purchase);
                    }
                } else {
                    mActivity.notifyPayResult(
                            getProductId(purchase),
                            true,
                            BillingClient.BillingResponseCode.OK,
                            getErrorString(BillingClient.BillingResponseCode.OK)
                    );
                }
            }
        }
    }

    /**
     * Runs two separate queries, one for in-app items and one for subscriptions. Their callbacks
     * can arrive in either order, and the billing result is not checked before the list is
     * handled.
     */
    private void queryPurchases() {
        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                (BillingResult result, List<Purchase> purchases) -> {
                    handleHistoryPurchases(purchases);
                });

        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                (BillingResult result, List<Purchase> purchases) -> {
                    handleHistoryPurchases(purchases);
                });
    }

    /**
     * Uses the cached subscription id first. Otherwise it takes the product id of the first owned
     * subscription, caches it, and passes it on. The callback gets an empty string when none is
     * owned. Once an id is cached, this method never queries for it again.
     */
    private void getSubscriptionSku(Consumer<String> callback) {
        String purchasedSub = getCachedPurchasedSUBSId();
        if (!purchasedSub.isEmpty()) {
            callback.accept(purchasedSub);
            return;
        }
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build(),
                (BillingResult result, List<Purchase> purchases) -> {
                    String sub = "";
                    for (Purchase purchase : purchases) {
                        sub = getProductId(purchase);
                        savePurchasedSUBSId(sub);
                        break;
                    }
                    callback.accept(sub);
                });
    }

    /**
     * A consumable purchase is consumed so it can be bought again, and any other purchase is
     * acknowledged. On success both branches report the purchase to the activity and track it. On
     * failure they report the billing response code and its name.
     */
    private void handlePurchase(Purchase purchase) {
        // 可消耗商品进行消耗，其余商品进行确认
        if (isConsumable(getProductId(purchase))) {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mActivity.notifyPayResult(
                            getProductId(purchase),
                            true,
                            BillingClient.BillingResponseCode.OK,
                            getErrorString(BillingClient.BillingResponseCode.OK)
                    );
                    trackPurchaseEvent(purchase);
                } else {
                    int code = billingResult.getResponseCode();
                    mActivity.notifyPayResult(getProductId(purchase), false, code, getErrorString(code));
                }
            });
        } else {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mActivity.notifyPayResult(
                            getProductId(purchase),
                            true,
                            BillingClient.BillingResponseCode.OK,
                            getErrorString(BillingClient.BillingResponseCode.OK)
                    );
                    trackPurchaseEvent(purchase);
                    // A subscription token is uploaded only after acknowledgement succeeds, so the
                    // verifier never sees an unacknowledged subscription from this path.
                    if (isSubscription(getProductId(purchase))) {
                        mVerifier.uploadPurchaseToken(purchase);
                    }
                } else {
                    int code = billingResult.getResponseCode();
                    mActivity.notifyPayResult(getProductId(purchase), false, code, getErrorString(code));
                }
            });
        }
    }

    /**
     * If the cache is non-empty, the callback runs at once on the caller's thread. If
     * getInAppItems is empty, the method returns without running the callback. Otherwise the query
     * result is stored as returned, so a failed query that yields null makes the next call query
     * again.
     */
    private void loadSkuDetails(Runnable callback) {
        if (mSkuDetails != null && !mSkuDetails.isEmpty()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        ArrayList<String> items = getInAppItems();
        if (items.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(items)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            mSkuDetails = skuDetailsList;
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Works the same way as loadSkuDetails, but for the subscription list and the SUBS type.
     */
    private void loadSubscriptionSkuDetails(Runnable callback) {
        if (mSubscriptionSkuDetails != null && !mSubscriptionSkuDetails.isEmpty()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        ArrayList<String> items = getSubscriptionItems();
        if (items.isEmpty()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(items)
                .setType(BillingClient.SkuType.SUBS)
                .build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            mSubscriptionSkuDetails = skuDetailsList;
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * On OK with a purchase list, each purchase is handled and the pending product is cleared. Any
     * other result, user cancellation included, becomes one failure for mPurchasingSku.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null) {
            // 完成交易
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mPurchasingSku = null;
        } else {
            // A failure that arrives when no flow is pending, such as a second update after the
            // field was cleared, is dropped without notifying.
            if (mPurchasingSku != null) {
                int code = billingResult.getResponseCode();
                mActivity.notifyPayResult(mPurchasingSku, false, code, getErrorString(code));
                mPurchasingSku = null;
            }
        }
    }

    /**
     * Searches linearly through the cached list that isSubscription selects and returns the first
     * entry whose sku equals productId. It returns null when that list has not loaded yet or has
     * no match.
     */
    private SkuDetails getSkuDetails(String productId) {
        if (isSubscription(productId)) {
            if (mSubscriptionSkuDetails == null) {
                return null;
            }
            for (SkuDetails skuDetail : mSubscriptionSkuDetails) {
                if (skuDetail.getSku().equals(productId)) {
                    return skuDetail;
                }
            }
        } else {
            if (mSkuDetails == null) {
                return null;
            }
            for (SkuDetails skuDetail : mSkuDetails) {
                if (skuDetail.getSku().equals(productId)) {
                    return skuDetail;
                }
            }
        }
        return null;
    }

    /**
     * Queries owned in-app purchases and consumes each one whose purchase token equals the given
     * string. Only a successful consume shows a toast.
     */
    @Override
    public void consume(String productId) {
        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> {
                    if (purchases == null) {
                        return;
                    }
                    for (Purchase purchase : purchases) {
                        List<String> products = purchase.getSkus();
                        // 有可能一次性购买多个道具
                        if (purchase.getPurchaseToken().equals(productId)) {
                            // 进行购买的消耗
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.consumeAsync(consumeParams, (consumeResult, purchaseToken) -> {
                                if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    Toast.makeText(mActivity, "consumed", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Loads details first, so a tap before startup loading finishes still works once the query
     * answers. The code -1 with "payment_invalid" means no details matched this product.
     */
    private void payInAppItem(String productId) {
        loadSkuDetails(() -> {
            SkuDetails skuDetails = getSkuDetails(productId);
            if (skuDetails == null) {
                mActivity.notifyPayResult(productId, false, -1, "payment_invalid");
                return;
            }
            // This is set just before the flow launches so that onPurchasesUpdated can name the
            // product if the flow fails.
            mPurchasingSku = productId;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            mBillingClient.launchBillingFlow(mActivity, flowParams);
        });
    }

    /**
     * This mirrors payInAppItem but reads the subscription details cache.
     */
    private void paySubscriptionItem(String productId) {
        loadSubscriptionSkuDetails(() -> {
            SkuDetails skuDetails = getSkuDetails(productId);
            if (skuDetails == null) {
                mActivity.notifyPayResult(productId, false, -1, "payment_invalid");
                return;
            }
            mPurchasingSku = productId;
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            mBillingClient.launchBillingFlow(mActivity, flowParams);
        });
    }

    /**
     * Returns null until the details are loaded.
     */
    @Override
    public String getCurrencyCode(String productId) {
        SkuDetails d = getSkuDetails(productId);
        if (d == null) {
            return null;
        }
        return d.getPriceCurrencyCode();
    }

    /**
     * The price is in micro-units, so a price of 0.99 comes back as 990000. It returns 0 when the
     * details are not loaded, which a caller cannot tell apart from a free item.
     */
    @Override
    public long getMicroPrice(String productId) {
        SkuDetails d = getSkuDetails(productId);
        if (d == null) {
            return 0;
        }
        return d.getPriceAmountMicros();
    }

    /**
     * This is the formatted, localized price string from the details, or null when they are not
     * loaded.
     */
    @Override
    public String getPrice(String productId) {
        SkuDetails d = getSkuDetails(productId);
        if (d == null) {
            return null;
        }
        return d.getPrice();
    }

    /**
     * Opens the store's subscriptions page. When a subscription id is known, sku and package query
     * parameters are added, so the page can point at that subscription for this app.
     */
    @Override
    public void openSubscriptionManager() {
        getSubscriptionSku((String subId) -> {
            if (subId == null || subId.isEmpty()) {
                Sugar.openLink("https://play.google.com/store/account/subscriptions");
            } else {
                String link = "https://play.google.com/store/account/subscriptions?sku=" + subId + "&package=" + mActivity.getPackageName();
                Sugar.openLink(link);
            }
        });
    }

    /**
     * isSubscription decides which details cache and which billing flow a product uses.
     */
    @Override
    public void pay(String productId) {
        if (isSubscription(productId)) {
            paySubscriptionItem(productId);
        } else {
            payInAppItem(productId);
        }
    }

    /**
     * Runs both queries through handleHistoryPurchases, and a count of 2 waits for both callbacks.
     * The waiting thread then calls notifyIapRestoreFinish from that background thread. Because
     * the call sits in finally, it also runs if the wait is interrupted.
     */
    @Override
    public void restorePurchase() {
        CountDownLatch latch = new CountDownLatch(2);

        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> {
                    handleHistoryPurchases(purchases);
                    latch.countDown();
                });

        mBillingClient.queryPurchasesAsync(
                BillingClient.SkuType.SUBS,
                (billingResult, purchases) -> {
                    handleHistoryPurchases(purchases);
                    latch.countDown();
                });

        new Thread(() -> {
            try {
                latch.await();
            } catch (Exception err) {
                Log.e("Sugar", err.getMessage());
            } finally {
                if (mActivity != null) {
                    mActivity.notifyIapRestoreFinish();
                }
            }
        }).start();
    }

    /**
     * For example, USER_CANCELED maps to "user_canceled", and any code missing from mErrorCodes
     * maps to "unknown".
     */
    private String getErrorString(int errorCode) {
        if (mErrorCodes.containsKey(errorCode)) {
            return mErrorCodes.get(errorCode);
        }
        return "unknown";
    }

    /**
     * The value is saved with apply, so the write finishes in the background, while
     * getCachedPurchasedSUBSId reads it back at once from the in-memory preferences.
     */
    private void savePurchasedSUBSId(String productId) {
        getPrefs().edit().putString("purchasedSUBSId", productId).apply();
    }

    private String getCachedPurchasedSUBSId() {
        return getPrefs().getString("purchasedSUBSId", "");
    }

    /**
     * The details lookup returns null if the cache has not loaded, and that null is passed to
     * reportAdjustEvent as it is.
     */
    private void trackPurchaseEvent(Purchase purchase) {
        mReporter.reportPurchase(purchase);
        mReporter.reportAdjustEvent(purchase, getSkuDetails(getProductId(purchase)));
    }

    /**
     * This is package-private and passes expiry state on to the activity without changing it.
     */
    void notifySubscriptionExpired(String productId, boolean isExpired) {
        mActivity.notifySubscriptionExpired(productId, isExpired);
    }

    /**
     * Only the first sku is used, so a purchase covering several products is handled as its first
     * one. It returns an empty string when there are no skus.
     */
    public static String getProductId(Purchase purchase) {
        ArrayList<String> skus = purchase.getSkus();
        if (skus == null || skus.isEmpty()) {
            return "";
        }
        return skus.get(0);
    }

    /**
     * This follows the same rule as getProductId for history records: the first sku, or an empty
     * string when there are none.
     */
    public static String getHistoryProductId(PurchaseHistoryRecord rec) {
        ArrayList<String> skus = rec.getSkus();
        if (skus == null || skus.isEmpty()) {
            return "";
        }
        return skus.get(0);
    }

}
