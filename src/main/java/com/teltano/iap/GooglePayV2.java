/*
 * Wraps the Play Billing client behind static entry points for the native game layer. loadProducts
 * records the catalog and fetches SKU details for in-app and subscription items, pay and restore
 * launch or replay purchases, and results go back through native callbacks posted with the
 * activity's sendGLAction. Every billing call goes through runOnReady, which runs it on the UI
 * thread once connected, or queues it and starts a connection. Subscriptions are acknowledged
 * directly, while other purchases are sent out through verifyPurchaseToken and finished only when
 * handleVerifiedToken returns a result code. Tokens of acknowledged non-consumables are stored in
 * shared preferences, so queryPurchase skips them and restore does not.
 */
package com.teltano.iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.teltano.ad.BaseAdActivity;
import com.teltano.sugar.AdjustUtils;
import com.teltano.sugar.SugarActivity;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayV2 {
    private static final String TAG = "GooglePay";
    private static final String PREF_NAME = "pay";
    private static final String PREF_KEY_TOKENS = "tokens";

    /**
     * Values passed as errCode to notifyPurchaseResult: 0 for success and 1 for any failure, with
     * the reason carried in errMsg.
     */
    private static final int PURCHASE_RESULT_SUCCESS = 0;
    private static final int PURCHASE_RESULT_FAILED = 1;
    /**
     * Codes handed back to handleVerifiedToken. Only VERIFY_RESULT_SUCCESS leads to a consume or
     * acknowledge; every other value is turned into a string by getVerifyErrorStr.
     */
    private static final int VERIFY_RESULT_SUCCESS = 0;            // 校验成功
    private static final int VERIFY_RESULT_ILLEGAL_TOKEN = -1;    // 非法的token
    private static final int VERIFY_RESULT_NETWORK_ERROR = -2;    // 网络错误
    private static final int VERIFY_RESULT_UNKNOWN_SERVER_ERROR = -3;

    private static final int VERIFY_RESULT_PARAMS_ERROR = 400;             // 错误的参数
    private static final int VERIFY_RESULT_UNAUTHORIZED = 401;             // 未授权
    private static final int VERIFY_RESULT_FORBIDDEN = 403;

    private static final int VERIFY_RESULT_INVALID_PRODUCT = 40001002;    // 无效的商品
    private static final int VERIFY_RESULT_USER_ATTACKING = 40001003;
    private static final int VERIFY_RESULT_GET_PRODUCT_FAIL = 40001004; // 获取商品数据失败
    private static final int VERIFY_RESULT_INVALID_VALUE = 40001005;        // 数值错误
    private static final int VERIFY_RESULT_PURCHASE_UNAUTHORIZED = 40001001;

    private final BillingClient mBillingClient;
    /**
     * Held weakly so this object does not keep the activity alive. Once it is cleared,
     * isInitialized is false and both run helpers silently drop work.
     */
    private final WeakReference<SugarActivity> mActivity;
    /**
     * Actions queued by runOnReady while disconnected. They are drained in order once setup
     * finishes.
     */
    private final ArrayList<Runnable> mPendingActions = new ArrayList<>();
    /**
     * Maps a billing response code to the short string sent as errMsg. It is filled in the
     * constructor and read by getErrorStr.
     */
    private final Map<Integer, String> mErrorStrs = new HashMap<>();

    /**
     * Tokens of non-consumable purchases already verified and acknowledged, mirrored in shared
     * preferences under PREF_KEY_TOKENS.
     */
    private ArrayList<String> mVerifiedTokens = new ArrayList<>();
    private List<SkuDetails> mInAppSkuDetails;
    private List<SkuDetails> mSubsSkuDetails;
    /**
     * Non-subscription purchases sent for verification and awaiting handleVerifiedToken.
     * verifyPurchase creates the list lazily, so it stays null until the first one.
     */
    private List<Purchase> mVerifyingPurchases;
    private List<ProductItem> mProducts;
    /**
     * Product of the billing flow last launched; onPurchasesUpdated reports a non-OK result
     * against it and then clears it.
     */
    private String mPurchasingId;

    /**
     * mConnecting stops duplicate startConnection calls, and mConnected gates runOnReady; both are
     * reset on disconnect.
     */
    private boolean mConnecting = false;
    private boolean mConnected = false;

    /**
     * Purchase tokens currently being handled, so the same purchase arriving from
     * onPurchasesUpdated and from a query is not processed twice. Tokens are removed only in
     * handleVerifiedPurchase.
     */
    private Set<String> mProcessingPurchases = new HashSet<String>();

    /**
     * Countdowns for the paired INAPP and SUBS requests. Each is set to 2 and decremented once per
     * callback, and reaching 0 ends the pair. A nonzero restore or query counter also stops a
     * second start.
     */
    private int mRestoringTask = 0;
    private int mQueryPurchaseTask = 0;
    private int mOutAppPurchaseTask = 0;

    /**
     * Single shared instance used by all the static entry points.
     */
    private static GooglePayV2 sInstance;

    private static void debug(String msg) {
    }

    /**
     * Replaces the instance when called with a different activity, so a recreated activity gets a
     * fresh billing client. Calling again with the same activity keeps the existing one.
     */
    public static void initialize(SugarActivity activity) {
        if (sInstance != null && sInstance.mActivity.get() != activity) {
            sInstance = null;
        }
        if (sInstance == null) {
            sInstance = new GooglePayV2(activity);
        }
    }

    /**
     * Also false once the activity has been collected. This makes every static entry point a no-op
     * or return its empty value.
     */
    private static boolean isInitialized() {
        return sInstance != null && sInstance.mActivity.get() != null;
    }

    /**
     * Construction starts the billing connection straight away and loads the stored tokens. The
     * listener routes every purchase update to onPurchasesUpdated.
     */
    private GooglePayV2(SugarActivity activity) {
        this.mActivity = new WeakReference<>(activity);
        this.mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
                .setListener((result, purchases) -> onPurchasesUpdated(result, purchases)).build();
        this.startConnection();
        this.loadVerifiedTokens();

        mErrorStrs.put(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "service_timeout");
        mErrorStrs.put(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "feature_not_supported");
        mErrorStrs.put(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "service_disconnected");
        mErrorStrs.put(BillingClient.BillingResponseCode.OK, "ok");
        mErrorStrs.put(BillingClient.BillingResponseCode.USER_CANCELED, "user_canceled");
        mErrorStrs.put(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "service_unavailable");
        mErrorStrs.put(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "billing_unavailable");
        mErrorStrs.put(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item_unavailable");
        mErrorStrs.put(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "developer_error");
        mErrorStrs.put(BillingClient.BillingResponseCode.ERROR, "error");
        mErrorStrs.put(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, "item_already_owned");
        mErrorStrs.put(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "item_not_owned");

    }

    /**
     * Looks up SKU details, cached or fetched, and launches the flow. A product with no details is
     * reported as failed with item_unavailable without opening the billing UI.
     */
    private void doPay(String productID) {
        runOnReady(() -> {
            loadSkuDetails(productID, details -> {
                if (details != null) {
                    launchBilling(productID, details);
                } else {
                    notifyPurchaseResultHelper(productID, PURCHASE_RESULT_FAILED, "item_unavailable", "");
                }
            });
        });
    }

    /**
     * Re-queries owned INAPP and SUBS purchases and passes each one to handlePurchase, including
     * already verified ones. A call made while a restore is running returns at once.
     */
    private void doRestore() {
        if (this.mRestoringTask > 0) {
            debug("Still in restoring");
            return;
        }

        runOnReady(() -> {
            // Two queries follow, so the counter reaches 0 only after both listeners have run: 2 →
            // 1 after the first, then 1 → 0 after the second, which posts notifyRestoreFinished. A
            // failed query still decrements.
            mRestoringTask = 2;
            PurchasesResponseListener listener = (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase purchase : purchases) {
                        this.handleHistoryPurchase(purchase);
                    }
                }
                mRestoringTask -= 1;
                if (this.mRestoringTask == 0) {
                    runOnGLThread(() -> {
                        notifyRestoreFinished();
                    });
                }
            };
            this.mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
            this.mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
        });
    }


    /**
     * Matches on the first SKU and on the token. A purchase is found only if verifyPurchase
     * recorded it and it has not been removed since.
     */
    private Purchase findPurchase(String productID, String token) {
        if (mVerifyingPurchases == null) {
            return null;
        }
        for (Purchase purchase : mVerifyingPurchases) {
            if (purchase.getSkus().get(0).equals(productID) && purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Linear search of the loaded catalog. It returns null before loadProducts or for an unknown
     * id, which makes the purchase handlers drop the purchase.
     */
    private ProductItem findSku(String productID) {
        if (mProducts == null) {
            return null;
        }
        for (ProductItem item : mProducts) {
            if (item.id.equals(productID)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose SKU equals productID. A null list, meaning that query has not
     * finished, yields null.
     */
    private SkuDetails findSkuDetails(List<SkuDetails> detailsList, String productID) {
        if (detailsList == null) {
            return null;
        }
        for (SkuDetails details : detailsList) {
            if (details.getSku().equals(productID)) {
                return details;
            }
        }
        return null;
    }

    /**
     * Returns null when not initialized or when the SKU details are not loaded yet.
     */
    public static String getCurrencyCode(String productID) {
        if (!isInitialized()) {
            debug("Not initialized");
            return null;
        }

        SkuDetails details = sInstance.findSkuDetails(productID);
        if (details == null) {
            return null;
        }

        return details.getPriceCurrencyCode();
    }

    /**
     * Gives the symbol of the SKU's currency as java.util.Currency reports it for the default
     * locale. Returns an empty string when not initialized or when details are missing.
     */
    public static String getCurrencySymbol(String productID) {
        if (!isInitialized()) {
            debug("Not initialized");
            return "";
        }

        SkuDetails details = sInstance.findSkuDetails(productID);
        if (details == null) {
            return "";
        }

        return Currency.getInstance(details.getPriceCurrencyCode()).getSymbol();
    }

    /**
     * For example, USER_CANCELED gives user_canceled, and a code not put in the constructor gives
     * unknown.
     */
    private String getErrorStr(int code) {
        if (mErrorStrs.containsKey(code)) {
            return mErrorStrs.get(code);
        }
        return "unknown";
    }

    /**
     * Scales the SKU price by rate and formats it as currency in the default locale, using the
     * SKU's own currency code. Example: 2,990,000 micros at rate 2.0 gives 2.99 × 2.0 = 5.98,
     * shown as $5.98 for USD in a US locale. Returns an empty string when not initialized or when
     * there are no details.
     */
    public static String getOriginPriceWithRate(String productID, float rate) {
        if (!isInitialized()) {
            debug("Not initialized");
            return "";
        }

        SkuDetails details = sInstance.findSkuDetails(productID);
        if (details == null) {
            return "";
        }
        String currencyCode = details.getPriceCurrencyCode();
        long price = details.getPriceAmountMicros();
        double newPrice = (double) price / 1000000 * rate;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        return format.format(newPrice);
    }

    /**
     * Returns the localized price string from SkuDetails.getPrice, or null when it is unavailable.
     */
    public static String getPrice(String productID) {
        if (!isInitialized()) {
            debug("Not initialized");
            return null;
        }

        SkuDetails details = sInstance.findSkuDetails(productID);
        if (details == null) {
            return null;
        }

        return details.getPrice();
    }

    /**
     * Price in micros, one millionth of the currency unit, so 990000 means 0.99. Returns 0 when it
     * is unavailable.
     */
    public static long getPriceMicro(String productID) {
        if (!isInitialized()) {
            debug("Not initialized");
            return 0;
        }

        SkuDetails details = sInstance.findSkuDetails(productID);
        if (details == null) {
            return 0;
        }

        return details.getPriceAmountMicros();
    }

    private void handleHistoryPurchase(Purchase purchase) {
        handlePurchase(purchase);
    }

    /**
     * Entry point for every owned purchase. Subscriptions are acknowledged here and reported at
     * once; other purchases go to verifyPurchase and are finished in handleVerifiedPurchase.
     */
    private void handlePurchase(Purchase purchase) {
        if (isInProcessing(purchase)) {
            debug("Purchase is in processing!");
            debug(" " + purchase);
            return;
        }

        // The token is marked before the catalog check. For subscriptions and unknown products it
        // stays in the set for the life of this instance, so later queries skip them.
        mProcessingPurchases.add(purchase.getPurchaseToken());
        final String productID = purchase.getSkus().get(0);
        final ProductItem item = this.findSku(productID);
        if (item == null) {
            return;
        }

        if (item.type == ProductItem.TYPE_SUBSCRIBE) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            this.mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                debug("acknowledge result:" + result);
                int code = result.getResponseCode();
                int state = code == BillingClient.BillingResponseCode.OK ? PURCHASE_RESULT_SUCCESS : PURCHASE_RESULT_FAILED;
                notifyPurchaseResultHelper(productID, state, getErrorStr(code), "");
                if (state == PURCHASE_RESULT_SUCCESS) {
                    // Price and currency are read back from the cached SKU details through the
                    // static getters, which give 0 and null when the details are not loaded.
                    AdjustUtils.trackSubscription(getPriceMicro(productID), getCurrencyCode(productID), productID, purchase.getOrderId(), purchase.getSignature(), purchase.getPurchaseToken(), purchase.getPurchaseTime());
                    runOnGLThread(() -> uploadSubscribeToken(productID, purchase.getPurchaseToken()));
                }
            });
        } else {
            // 其他商品需要校验
            this.verifyPurchase(purchase);
        }
    }

    /**
     * Handles the outcome of verification. Both the catalog entry and the matching pending
     * purchase must exist; otherwise the result is dropped without notifying. On success a normal
     * item is consumed so it can be bought again, every other type is acknowledged, and only
     * non-consumables have their token stored. data is passed through unchanged to
     * notifyPurchaseResult.
     */
    private void handleVerifiedPurchase(int receiptCode, String productID, String purchaseToken, String data) {
        final ProductItem item = this.findSku(productID);
        if (item == null) {
            return;
        }

        final Purchase purchase = findPurchase(productID, purchaseToken);
        if (purchase == null) {
            return;
        }

        if (receiptCode == VERIFY_RESULT_SUCCESS) {
            if (item.type == ProductItem.TYPE_NORMAL) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                mBillingClient.consumeAsync(consumeParams, (consumeResult, resultToken) -> {
                    debug("consume result:" + consumeResult);
                    int code = consumeResult.getResponseCode();
                    int state = code == BillingClient.BillingResponseCode.OK ? PURCHASE_RESULT_SUCCESS : PURCHASE_RESULT_FAILED;
                    notifyPurchaseResultHelper(productID, state, getErrorStr(code), data);
                });

            } else {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                this.mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                    debug("acknowledge result:" + result);
                    int code = result.getResponseCode();
                    int state = code == BillingClient.BillingResponseCode.OK ? PURCHASE_RESULT_SUCCESS : PURCHASE_RESULT_FAILED;
                    notifyPurchaseResultHelper(productID, state, getErrorStr(code), data);
                    if (state == PURCHASE_RESULT_SUCCESS && item.type == ProductItem.TYPE_NON_CONSUME) {
                        this.saveVerifiedToken(purchaseToken);
                    }
                });
            }
        } else {
            notifyPurchaseResultHelper(productID, PURCHASE_RESULT_FAILED, this.getVerifyErrorStr(receiptCode), data);
        }

        // These are removed as soon as the consume or acknowledge request is issued, not when it
        // completes. The callbacks only use values captured above.
        mVerifyingPurchases.remove(purchase);
        mProcessingPurchases.remove(purchase.getPurchaseToken());
    }

    /**
     * Static entry point for a verification result; it is ignored when not initialized.
     */
    public static void handleVerifiedToken(int receiptCode, String productID, String token, String data) {
        if (!isInitialized()) {
            debug("Not initialized");
            return;
        }
        sInstance.handleVerifiedPurchase(receiptCode, productID, token, data);
    }

    private boolean isInProcessing(Purchase purchase) {
        return (mProcessingPurchases != null) && (purchase != null) && mProcessingPurchases.contains(purchase.getPurchaseToken());
    }

    /**
     * Linear lookup in the stored token list, used by queryPurchase to skip non-consumables that
     * are already finished.
     */
    private boolean isPurchaseVerified(Purchase p) {
        return mVerifiedTokens.contains(p.getPurchaseToken());
    }

    /**
     * Requires mProducts to be set; loadSkuDetails checks this before calling it.
     */
    private boolean isSubscription(String productID) {
        for (ProductItem item : mProducts) {
            if (item.id.equals(productID)) {
                return item.type == ProductItem.TYPE_SUBSCRIBE;
            }
        }
        return false;
    }

    /**
     * The outcome arrives later in onPurchasesUpdated through the listener set in the constructor,
     * not from this call.
     */
    private void launchBilling(String productID, SkuDetails skuDetails) {
        this.mPurchasingId = productID;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        this.mBillingClient.launchBillingFlow(this.mActivity.get(), flowParams);
    }

    /**
     * Queries every catalog item that is not a subscription, both normal and non-consumable, as
     * INAPP. The cached list is replaced by whatever comes back, even on an error response, and
     * onFinished runs in every case.
     */
    private void loadInAppSkuDetails(Runnable onFinished) {
        List<String> skuList = new ArrayList<>();
        for (ProductItem item : mProducts) {
            if (item.type != ProductItem.TYPE_SUBSCRIBE) {
                skuList.add(item.id);
            }
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        this.mBillingClient.querySkuDetailsAsync(params, (result, list) -> {
            debug("loadInAppSkuDetails => " + result.getResponseCode());
            debug("" + list);
            this.mInAppSkuDetails = list;
            if (onFinished != null) {
                onFinished.run();
            }
        });
    }

    /**
     * Parses a JSON array of objects with an integer type t (0 normal, 1 non-consumable, 2
     * subscription) and a string id, for example [{"t":2,"id":"vip"}]. A parse error drops the
     * whole call and leaves the previous catalog in place.
     */
    public static void loadProducts(String items) {
        if (!isInitialized()) {
            debug("Not initialized");
            return;
        }

        debug("loadProducts");
        try {
            JSONArray obj = new JSONArray(items);
            ArrayList<ProductItem> products = new ArrayList<>();
            for (int i = 0; i < obj.length(); ++i) {
                JSONObject item = obj.getJSONObject(i);
                ProductItem pi = new ProductItem();
                pi.type = item.getInt("t");
                pi.id = item.getString("id");
                products.add(pi);
            }
            sInstance.loadProducts(products);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves cached details at once. Otherwise, if a catalog exists, it refetches the whole list
     * for the product's type and then answers with a fresh lookup, which may still be null.
     * Without a catalog the consumer gets null right away.
     */
    private void loadSkuDetails(String productID, Consumer<SkuDetails> block) {
        SkuDetails details = this.findSkuDetails(productID);
        if (details != null) {
            block.accept(details);
            return;
        }

        if (mProducts == null) {
            block.accept(null);
            return;
        }

        if (isSubscription(productID)) {
            loadSubsSkuDetails(() -> {
                block.accept(findSkuDetails(productID));
            });
        } else {
            loadInAppSkuDetails(() -> {
                block.accept(findSkuDetails(productID));
            });
        }
    }

    /**
     * Same as loadInAppSkuDetails, but only for subscription items and with SUBS as the query
     * type.
     */
    private void loadSubsSkuDetails(Runnable onFinished) {
        List<String> skuList = new ArrayList<>();
        for (ProductItem item : mProducts) {
            if (item.type == ProductItem.TYPE_SUBSCRIBE) {
                skuList.add(item.id);
            }
        }

        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.SUBS).build();
        this.mBillingClient.querySkuDetailsAsync(params, (result, list) -> {
            debug("loadSubsSkuDetails => " + result.getResponseCode());
            debug("" + list);
            this.mSubsSkuDetails = list;
            if (onFinished != null) {
                onFinished.run();
            }
        });
    }

    /**
     * Reloads the token list from shared preferences through the context from
     * Cocos2dxActivity.getContext, parsing it with JSONArray. A missing or empty value leaves the
     * list empty, and any exception is swallowed so construction carries on.
     */
    private void loadVerifiedTokens() {
        try {
            this.mVerifiedTokens.clear();
            SugarActivity a = this.mActivity.get();
            Context ctx = Cocos2dxActivity.getContext();
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String stored = prefs.getString(PREF_KEY_TOKENS, null);
            if (!TextUtils.isEmpty(stored)) {
                JSONArray obj = new JSONArray(stored);
                for (int i = 0; i < obj.length(); ++i) {
                    this.mVerifiedTokens.add(obj.getString(i));
                }
            }
        } catch (Exception e) {
            debug("loadVerifiedTokens failed! Err: " + e);
        }
    }

    /**
     * Replaces the catalog and fetches both kinds of SKU details once connected. When both
     * callbacks have run (2 → 0), it queries owned purchases so unfinished ones are handled.
     */
    public void loadProducts(List<ProductItem> products) {
        this.mProducts = products;
        this.mOutAppPurchaseTask = 2;

        Runnable onFinished = () -> {
            this.mOutAppPurchaseTask -= 1;
            if (this.mOutAppPurchaseTask == 0) {
                this.queryPurchase();
            }
        };

        this.runOnReady(() -> {
            this.loadInAppSkuDetails(onFinished);
            this.loadSubsSkuDetails(onFinished);
        });
    }

    /**
     * For example, 401 gives verify_unauthorized, and any code not listed, such as 500, gives
     * verify_unknown.
     */
    private String getVerifyErrorStr(int code) {
        switch (code) {
            case VERIFY_RESULT_ILLEGAL_TOKEN:
                return "verify_illegal_token";
            case VERIFY_RESULT_UNKNOWN_SERVER_ERROR:
                return "verify_unknown_server_error";
            case VERIFY_RESULT_NETWORK_ERROR:
                return "verify_network_error";
            case VERIFY_RESULT_PARAMS_ERROR:
                return "verify_params_error";
            case VERIFY_RESULT_FORBIDDEN:
                return "verify_forbidden";
            case VERIFY_RESULT_UNAUTHORIZED:
                return "verify_unauthorized";
            case VERIFY_RESULT_INVALID_PRODUCT:
                return "verify_invalid_product";
            case VERIFY_RESULT_USER_ATTACKING:
                return "verify_user_attacking";
            case VERIFY_RESULT_GET_PRODUCT_FAIL:
                return "verify_get_product_fail";
            case VERIFY_RESULT_INVALID_VALUE:
                return "verify_invalid_value";
            case VERIFY_RESULT_PURCHASE_UNAUTHORIZED:
                return "verify_purchase_unauthorized";
            default:
                return "verify_unknown";
        }
    }

    /**
     * Native callbacks into the game layer. Each of the four native methods here is called only
     * through runOnGLThread.
     */
    private static native void notifyPurchaseResult(String productId, int errCode, String errMsg, String exData);

    private static native void notifyRestoreFinished();

    private void notifyPurchaseResultHelper(String productId, int errCode, String errMsg, String exData) {
        runOnGLThread(() -> notifyPurchaseResult(productId, errCode, errMsg, exData));
    }

    /**
     * A non-OK result, including a user cancel, is reported once against mPurchasingId, which is
     * then cleared. An OK result with no list triggers a full purchase query instead. Only
     * PURCHASED purchases are handled, so pending ones wait for a later update or query.
     */
    private void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            debug("onPurchasesUpdated:" + billingResult.getDebugMessage());
            if (this.mPurchasingId != null) {
                this.notifyPurchaseResultHelper(this.mPurchasingId, PURCHASE_RESULT_FAILED, getErrorStr(billingResult.getResponseCode()), "");
                this.mPurchasingId = null;
            }
            return;
        }

        if (purchases == null) {
            this.queryPurchase();
            return;
        }

        for (Purchase p : purchases) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                this.handlePurchase(p);
            }
        }
        this.mPurchasingId = null;
    }

    /**
     * Wrapped in runOnReady here and again in doPay, so the work waits for a connection.
     */
    public static void pay(final String productId) {
        if (!isInitialized()) {
            debug("Not initialized");
            return;
        }

        sInstance.runOnReady(() -> {
            sInstance.doPay(productId);
        });
    }

    /**
     * Fetches owned INAPP and SUBS purchases and handles those whose token is not stored as
     * verified. The counter is checked inside the queued action, so a call made while both queries
     * are out is ignored. It returns to 0 after both listeners have run, even on error responses.
     */
    private void queryPurchase() {
        runOnReady(() -> {
            if (mQueryPurchaseTask != 0) {
                return;
            }

            mQueryPurchaseTask = 2;
            PurchasesResponseListener listener = (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Purchase p : purchases) {
                        if (!isPurchaseVerified(p)) {
                            handleHistoryPurchase(p);
                        }
                    }
                }
                mQueryPurchaseTask -= 1;
            };

            this.mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
            this.mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener);
        });
    }

    /**
     * Results arrive through handlePurchase for each purchase and through notifyRestoreFinished at
     * the end.
     */
    public static void restore() {
        if (!isInitialized()) {
            debug("Not initialized");
            return;
        }

        sInstance.runOnReady(() -> {
            sInstance.doRestore();
        });
    }

    private static native void uploadSubscribeToken(String productID, String token);

    private static native void verifyPurchaseToken(String productId, String token);

    /**
     * Hands the runnable to the activity's sendGLAction. When the activity is gone, the work is
     * dropped, including result notifications.
     */
    private void runOnGLThread(Runnable callback) {
        BaseAdActivity a = this.mActivity.get();
        if (a == null) {
            return;
        }
        a.sendGLAction(callback);
    }

    /**
     * Hops to the UI thread first, so mPendingActions is changed only on that thread. While
     * disconnected, the action is queued and a connection is started; startConnection ignores the
     * call if an attempt is already in progress.
     */
    private void runOnReady(Runnable action) {
        this.runOnUiThread(() -> {
            if (this.mConnected) {
                action.run();
            } else {
                this.mPendingActions.add(action);
                this.startConnection();
            }
        });
    }

    private void runOnUiThread(Runnable action) {
        Activity a = this.mActivity.get();
        if (a == null) {
            return;
        }
        a.runOnUiThread(action);
    }

    /**
     * Does nothing for a token already in the list. Otherwise it appends the token and writes the
     * whole list's string form to shared preferences asynchronously with apply().
     */
    private void saveVerifiedToken(String token) {
        try {
            for (int i = 0; i < this.mVerifiedTokens.size(); ++i) {
                if (this.mVerifiedTokens.get(i).equals(token)) {
                    return;
                }
            }

            SugarActivity a = this.mActivity.get();
            Context ctx = Cocos2dxActivity.getContext();
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            this.mVerifiedTokens.add(token);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_KEY_TOKENS, this.mVerifiedTokens.toString()).apply();
        } catch (Exception e) {
            debug("saveVerifiedToken failed! Err: " + e);
        }
    }

    /**
     * Allows one connection attempt at a time. Setup completion marks the client connected
     * whatever the response code, then runs the queued actions in order on the UI thread. A
     * disconnect only clears the flags, and the next runOnReady reconnects.
     */
    private void startConnection() {
        if (this.mConnecting) {
            debug("Still in connecting, ignore");
            return;
        }

        this.mConnecting = true;
        this.mBillingClient.startConnection(new BillingClientStateListener() {
            private void runPendingActions() {
                for (Runnable r : mPendingActions) {
                    r.run();
                }
                mPendingActions.clear();
            }

            @Override
            public void onBillingServiceDisconnected() {
                mConnected = false;
                mConnecting = false;
                debug("onBillingServiceDisconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                debug("onBillingSetupFinished:" + billingResult.getResponseCode());
                mConnected = true;
                mConnecting = false;
                runOnUiThread(() -> runPendingActions());
            }
        });
    }

    /**
     * Records the purchase as pending and asks the native side to verify it. The answer must come
     * back through handleVerifiedToken with the same product id and token for findPurchase to
     * match it.
     */
    private void verifyPurchase(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        ProductItem item = this.findSku(sku);
        if (item == null) {
            return;
        }

        if (this.mVerifyingPurchases == null) {
            this.mVerifyingPurchases = new ArrayList<>();
        }

        this.mVerifyingPurchases.add(purchase);
        final String tok = purchase.getPurchaseToken();
        runOnGLThread(() -> verifyPurchaseToken(sku, tok));
    }

    /**
     * Checks the in-app list first, then subscriptions; returns null until the matching query has
     * finished.
     */
    private SkuDetails findSkuDetails(String productID) {
        SkuDetails details = findSkuDetails(mInAppSkuDetails, productID);
        if (details == null) {
            details = findSkuDetails(mSubsSkuDetails, productID);
        }
        return details;
    }

    /**
     * Catalog entry built by the static loadProducts: type is one of the three constants, and id
     * is matched against SKU ids.
     */
    private static class ProductItem {
        public static final int TYPE_NORMAL = 0;            // 一般商品
        public static final int TYPE_NON_CONSUME = 1;    // 非消耗品
        public static final int TYPE_SUBSCRIBE = 2;        // 订阅

        int type;
        String id;
    }
}
