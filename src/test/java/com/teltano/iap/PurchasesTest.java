/*
 * Runs both purchase paths of the app, the Sugar calls and GooglePayV2, through to the game
 * callbacks under Robolectric. The shadowed builder hands the app PlayBilling, which only queues
 * requests, so every answer Play would give is a call made here. start() resets the shared static
 * queues and the console state and then starts the activity. After feeding answers with play() or
 * answer(), each test idles GameConsole so posted work runs, then asserts on GameConsole.calls,
 * the log or stored preferences. The tests use updates.get(0) for the Sugar client and get(1) for
 * the GooglePayV2 client, following the order the clients are built.
 */
package com.teltano.iap;

import static com.teltano.iap.PlayBilling.await;
import static com.teltano.iap.PlayBilling.result;
import static com.teltano.iap.PlayBilling.take;
import static com.union.game.console.GameConsole.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.teltano.sugar.Sugar;
import com.union.game.AppActivity;
import com.union.game.console.GameConsole;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Both purchase paths as the program joins them; Play's answers and the paid purchases are the test's own calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayBilling.Builder.class)
public class PurchasesTest {
    /**
     * One OK result shared by every setup, query, consume and acknowledge answer given below.
     */
    private static final BillingResult OK = result(BillingResponseCode.OK);
    /**
     * Product list for GooglePayV2.loadProducts, where "t" is the type; the tests show type 0
     * consumed, 1 acknowledged after the game verifies it, and 2 acknowledged with no
     * verification.
     */
    private static final String PRODUCTS = "[{\"t\":0,\"id\":\"coins_100\"},{\"t\":1,\"id\":\"remove_ads\"},{\"t\":2,\"id\":\"vip_week\"}]";
    private AppActivity activity;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, and a
     * listener held just by a local could be collected before the report is written.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener keep;

    /**
     * The PlayBilling lists are static and outlive a test, so leftover requests would otherwise be
     * taken by the next test; the item list and types must be in state before start() because the
     * app reads them while starting.
     */
    @Before
    public void start() {
        calls.clear();
        GameConsole.state.clear();
        PlayBilling.requests.clear();
        PlayBilling.updates.clear();
        GameConsole.state.put("getIapItems", "coins_100,remove_ads,vip_week");
        GameConsole.state.put("getIapItemType.remove_ads", "1");
        GameConsole.state.put("getIapItemType.vip_week", "2");
        activity = GameConsole.start().get();
    }

    /**
     * Builds the purchase JSON Play would send: the order id is "GPA." plus the id and the token
     * is "token-" plus the id, so purchase("coins_100", …) carries token-coins_100. State 4 is
     * read by the library as pending, which the pending test relies on.
     */
    private static Purchase purchase(String id, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + id + "\",\"packageName\":\"com.union.game\",\"productId\":\"" + id
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + id
                + "\",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    /** Play answers: setups OK, product queries with the asked products, purchase queries with these owned ones. */
    private static void play(Purchase... owned) throws Exception {
        // Setups are drained before the queries, so a query a client sends from inside its setup
        // callback is still answered in this same call.
        for (Object[] r; (r = take(BillingClientStateListener.class)) != null; ) {
            ((BillingClientStateListener) r[1]).onBillingSetupFinished(OK);
        }
        // Each product query is answered with one SkuDetails per asked id, typed like the request
        // and priced $1.99 (1990000 micros, USD), which is where the price assertions get their
        // values.
        for (Object[] r; (r = take(SkuDetailsResponseListener.class)) != null; ) {
            List<SkuDetails> list = new ArrayList<>();
            for (String id : ((SkuDetailsParams) r[0]).getSkusList()) {
                list.add(new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + ((SkuDetailsParams) r[0]).getSkuType()
                        + "\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"));
            }
            ((SkuDetailsResponseListener) r[1]).onSkuDetailsResponse(OK, list);
        }
        // Purchase queries keep the type string as their first entry; vip_week goes only to the
        // "subs" query and every other owned purchase to the other query, so play(remove_ads,
        // vip_week) splits them one each.
        for (Object[] r; (r = take(PurchasesResponseListener.class)) != null; ) {
            List<Purchase> list = new ArrayList<>();
            for (Purchase p : owned) {
                // Comparing the two booleans with == keeps a purchase when both tests are true or
                // both are false.
                if (r[0].equals("subs") == GooglePay.getProductId(p).equals("vip_week")) list.add(p);
            }
            ((PurchasesResponseListener) r[1]).onQueryPurchasesResponse(OK, list);
        }
        // Runs whatever the answered callbacks posted before the caller asserts.
        GameConsole.idle();
    }

    /**
     * Consume and acknowledge requests both keep the purchase token as their first entry; the
     * oldest request with this listener type must exist and carry exactly this token, otherwise
     * the test fails before anything is answered.
     */
    private static void answer(Class<?> type, String token) {
        Object[] r = take(type);
        assertNotNull("no request for " + token, r);
        assertEquals(token, r[0]);
        if (r[1] instanceof ConsumeResponseListener) ((ConsumeResponseListener) r[1]).onConsumeResponse(OK, token);
        else ((AcknowledgePurchaseResponseListener) r[1]).onAcknowledgePurchaseResponse(OK);
        GameConsole.idle();
    }

    /**
     * Goes through the app's own context so the files read here are the ones the app writes.
     */
    private static SharedPreferences prefs(String name) {
        return com.teltano.sugar.BaseApp.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void v1PayThroughSugarAcknowledgesReportsAndAnswersTheGame() throws Exception {
        // Connects the clients and answers their product queries, so prices are known before
        // paying.
        play();
        assertTrue(Sugar.isIapEnabled());
        assertEquals("$1.99", Sugar.getPrice("remove_ads"));
        assertEquals(1990000, Sugar.getMicroPrice("remove_ads"));
        assertEquals("USD", Sugar.getCurrencyCode("remove_ads"));
        List<String> changes = Collections.synchronizedList(new ArrayList<>());
        // The await below needs at least two key changes, the stored report and its removal, with
        // "requests" gone at the end.
        keep = (p, key) -> changes.add(key);
        prefs("iap_reporter").registerOnSharedPreferenceChangeListener(keep);

        Sugar.pay("remove_ads");
        // launchBillingFlow keeps the params in both slots, so taking by BillingFlowParams finds
        // the flow Sugar.pay started.
        assertNotNull(take(BillingFlowParams.class));
        // An unacknowledged remove_ads purchase must be acknowledged before the game is told it
        // was paid.
        PlayBilling.updates.get(0).onPurchasesUpdated(OK, List.of(purchase("remove_ads", 0, false)));
        answer(AcknowledgePurchaseResponseListener.class, "token-remove_ads");
        assertTrue(calls.contains("game <- onPayResult(remove_ads, true, 0, ok)"));
        assertTrue(ShadowLog.getLogsForTag("StandIn").stream().anyMatch(l ->
                l.msg.startsWith("Adjust trackEvent token=iapremoveads revenue=1.99 USD orderId=GPA.remove_ads")));
        // the report is kept until the purchase server (the settings' stand-in) answers {"result":true}
        await(() -> changes.size() >= 2 && !prefs("iap_reporter").contains("requests"));

        Sugar.restorePurchase();
        // Restoring reports the owned remove_ads as paid again, so the same onPayResult call ends
        // up recorded twice.
        play(purchase("remove_ads", 0, true));
        await(() -> calls.contains("game <- onIapRestoreFinish()"));
        assertEquals(2, Collections.frequency(calls, "game <- onPayResult(remove_ads, true, 0, ok)"));
    }

    @Test
    public void v2PayVerifiedByTheGameConsumesAndAnswersTheGame() throws Exception {
        // Products must be loaded before play() so that GooglePayV2's product query asks for them.
        GooglePayV2.loadProducts(PRODUCTS);
        play();
        assertEquals("$1.99", GooglePayV2.getPrice("coins_100"));
        assertEquals(1990000, GooglePayV2.getPriceMicro("coins_100"));
        assertEquals("USD", GooglePayV2.getCurrencyCode("coins_100"));
        assertEquals("$", GooglePayV2.getCurrencySymbol("coins_100"));
        // Scaling the $1.99 price by a rate of 2 gives $3.98.
        assertEquals("$3.98", GooglePayV2.getOriginPriceWithRate("coins_100", 2f));

        GooglePayV2.pay("coins_100");
        assertNotNull(take(BillingFlowParams.class));
        PlayBilling.updates.get(1).onPurchasesUpdated(OK, List.of(purchase("coins_100", 0, false)));
        GameConsole.idle();
        // A type-0 purchase is held until the game verifies its token; nothing is consumed before
        // handleVerifiedToken.
        assertTrue(calls.contains("game <- verifyPurchaseToken(coins_100, token-coins_100)"));
        // Code 0 accepts the token; the last argument comes back as the fourth field of
        // notifyPurchaseResult after the consume is answered.
        GooglePayV2.handleVerifiedToken(0, "coins_100", "token-coins_100", "granted");
        answer(ConsumeResponseListener.class, "token-coins_100");
        assertTrue(calls.contains("game <- notifyPurchaseResult(coins_100, 0, ok, granted)"));

        // With nothing owned, restore still tells the game it has finished.
        GooglePayV2.restore();
        play();
        assertTrue(calls.contains("game <- notifyRestoreFinished()"));
    }

    @Test
    public void v1ConsumesConsumablesByTokenAndAcknowledgesTheRest() throws Exception {
        play();
        Sugar.pay("coins_100");
        // One update carries all three types: coins_100 is consumed, while remove_ads and vip_week
        // are acknowledged in the order they arrived.
        PlayBilling.updates.get(0).onPurchasesUpdated(OK, List.of(
                purchase("coins_100", 0, false), purchase("remove_ads", 0, false), purchase("vip_week", 0, false)));
        answer(ConsumeResponseListener.class, "token-coins_100");
        answer(AcknowledgePurchaseResponseListener.class, "token-remove_ads");
        answer(AcknowledgePurchaseResponseListener.class, "token-vip_week");
        // Exactly one consume was sent, so only coins_100 counts as consumable on this path.
        assertNull(take(ConsumeResponseListener.class));
        assertTrue(calls.contains("game <- onPayResult(coins_100, true, 0, ok)"));
        assertTrue(calls.contains("game <- onPayResult(vip_week, true, 0, ok)"));
        assertTrue(prefs("iap").getBoolean("purchased", false)); // the subscription went to IapVerifier

        // a later failed update is not reported against the SKU bought before
        PlayBilling.updates.get(0).onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        // Runs the update's posted work before checking that no call reports the canceled result.
        GameConsole.idle();
        assertFalse(calls.toString().contains("user_canceled"));

        // the game consumes by purchase token
        Sugar.consumePurchase("token-coins_100");
        // Consuming by token looks the token up among the owned purchases from these queries; only
        // the matching coins_100 is consumed and remove_ads is left alone.
        play(purchase("coins_100", 0, true), purchase("remove_ads", 0, true));
        answer(ConsumeResponseListener.class, "token-coins_100");
        assertNull(take(ConsumeResponseListener.class));
    }

    @Test
    public void v2ConsumesType0AcknowledgesType1And2AndVerifiesOnlyTheFirstTwo() throws Exception {
        GooglePayV2.loadProducts(PRODUCTS);
        play();
        PlayBilling.updates.get(1).onPurchasesUpdated(OK, List.of(
                purchase("coins_100", 0, false), purchase("remove_ads", 0, false), purchase("vip_week", 0, false)));
        // Only vip_week is acknowledged right away; coins_100 and remove_ads still wait for the
        // game's verification.
        answer(AcknowledgePurchaseResponseListener.class, "token-vip_week");
        assertTrue(calls.contains("game <- notifyPurchaseResult(vip_week, 0, ok, )"));
        assertTrue(calls.contains("game <- uploadSubscribeToken(vip_week, token-vip_week)"));
        assertTrue(ShadowLog.getLogsForTag("StandIn").stream().anyMatch(l ->
                l.msg.startsWith("Adjust trackPlayStoreSubscription price=1990000 USD sku=vip_week orderId=GPA.vip_week")));
        assertFalse(calls.contains("game <- verifyPurchaseToken(vip_week, token-vip_week)"));

        GooglePayV2.handleVerifiedToken(0, "coins_100", "token-coins_100", "");
        answer(ConsumeResponseListener.class, "token-coins_100");
        GooglePayV2.handleVerifiedToken(0, "remove_ads", "token-remove_ads", "");
        answer(AcknowledgePurchaseResponseListener.class, "token-remove_ads");
        assertTrue(calls.contains("game <- notifyPurchaseResult(remove_ads, 0, ok, )"));
        // Verified tokens are stored in the "pay" preferences, which later stops them from being
        // sent for verification again.
        assertTrue(prefs("pay").getString("tokens", "").contains("token-remove_ads"));

        // a stored token is not verified again; a purchase the game refuses is not granted
        calls.clear();
        PlayBilling.updates.get(1).onPurchasesUpdated(OK, null);
        // Of the owned purchases answered here, only coins_100's token, which is not stored yet,
        // is sent to the game to verify.
        play(purchase("remove_ads", 0, true), purchase("coins_100", 0, false));
        assertTrue(calls.contains("game <- verifyPurchaseToken(coins_100, token-coins_100)"));
        assertFalse(calls.contains("game <- verifyPurchaseToken(remove_ads, token-remove_ads)"));
        // Code -1 refuses the token: no consume request is made and the game gets result 1 with
        // verify_illegal_token.
        GooglePayV2.handleVerifiedToken(-1, "coins_100", "token-coins_100", "");
        GameConsole.idle();
        assertNull(take(ConsumeResponseListener.class));
        assertTrue(calls.contains("game <- notifyPurchaseResult(coins_100, 1, verify_illegal_token, )"));
    }

    @Test
    public void pendingPurchasesWaitAndOwnedOnesAreAnsweredAndRestored() throws Exception {
        GooglePayV2.loadProducts(PRODUCTS);
        play();
        GooglePayV2.pay("coins_100");
        // State 4 is a pending purchase, so neither the game nor any callback hears of coins_100
        // yet.
        PlayBilling.updates.get(1).onPurchasesUpdated(OK, List.of(purchase("coins_100", 4, false)));
        GameConsole.idle();
        assertFalse(calls.toString().contains("coins_100"));

        GooglePayV2.pay("remove_ads");
        // With ITEM_ALREADY_OWNED and no purchases, the v2 path answers with code 1 and the v1
        // path answers unpaid with code 7, ITEM_ALREADY_OWNED's response code.
        PlayBilling.updates.get(1).onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        Sugar.pay("remove_ads");
        PlayBilling.updates.get(0).onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        GameConsole.idle();
        assertTrue(calls.contains("game <- notifyPurchaseResult(remove_ads, 1, item_already_owned, )"));
        assertTrue(calls.contains("game <- onPayResult(remove_ads, false, 7, item_already_owned)"));

        Sugar.restorePurchase();
        // A restore reports every owned purchase from both the in-app and the subscription query
        // as paid.
        play(purchase("remove_ads", 0, true), purchase("vip_week", 0, true));
        await(() -> calls.contains("game <- onIapRestoreFinish()"));
        assertTrue(calls.contains("game <- onPayResult(remove_ads, true, 0, ok)"));
        assertTrue(calls.contains("game <- onPayResult(vip_week, true, 0, ok)"));
    }

    @Test
    public void verifierKeepsAFailedValidationAndRetriesItAtTheNextStart() throws Exception {
        // Held in an array so the dispatcher's lambda sees the status change made later in the
        // test.
        int[] validate = {500};
        List<RecordedRequest> got = Collections.synchronizedList(new ArrayList<>());
        // /validate answers with the current status, /report answers true, and every other path
        // gets a subscription list with vip_week inactive.
        MockWebServer server = serve(got, r -> r.getPath().endsWith("/validate") ? new MockResponse().setResponseCode(validate[0])
                : new MockResponse().setBody(r.getPath().endsWith("/report") ? "{\"result\":true}" : "[{\"subscriptionId\":\"vip_week\",\"active\":false}]"));
        String url = "http://" + server.getHostName() + ":" + server.getPort();
        GameConsole.state.put("getUserToken", "session-1");

        // Built on the mock server's address, this GooglePay sends vip_week for validation once
        // its acknowledge is answered.
        new GooglePay(activity, url, url + "/report", Map.of()).onPurchasesUpdated(OK, List.of(purchase("vip_week", 0, false)));
        answer(AcknowledgePurchaseResponseListener.class, "token-vip_week");
        await(() -> got.stream().anyMatch(r -> r.getPath().endsWith("/validate")));
        RecordedRequest sent = got.stream().filter(r -> r.getPath().endsWith("/validate")).findFirst().get();
        assertEquals("session-1", sent.getHeader("X-SNB-SESSION-TOKEN"));
        assertEquals("token-vip_week", new JSONObject(sent.getBody().readUtf8()).getString("purchaseToken"));
        // The 500 from /validate leaves the token stored in the "iap" preferences for a later try.
        assertTrue(prefs("iap").contains("token"));

        validate[0] = 200;
        // A new GooglePay resends the stored token; this time /validate answers 200, the token is
        // dropped, and the subscription query finds vip_week inactive, so the game is told it has
        // expired.
        new GooglePay(activity, url, url + "/report", Map.of());
        await(() -> !prefs("iap").contains("token") && calls.contains("game <- setSubscriptionExpired(vip_week, true)"));
        assertTrue(got.stream().anyMatch(r -> r.getPath().equals("/api/purchase/google/subscription/query?subscription=vip_week")
                && "session-1".equals(r.getHeader("X-SNB-SESSION-TOKEN"))));
        server.shutdown();
    }

    @Test
    public void reporterSendsSignedReportsUntilTheServerAnswersTrue() throws Exception {
        String[] answer = {"{\"result\":false}"};
        List<RecordedRequest> got = Collections.synchronizedList(new ArrayList<>());
        // The body answered is read from the array each time, so changing it switches every later
        // answer.
        MockWebServer server = serve(got, r -> new MockResponse().setBody(answer[0]));
        String url = "http://" + server.getHostName() + ":" + server.getPort() + "/report";

        new GooglePay(activity, "", url, Map.of()).onPurchasesUpdated(OK, List.of(purchase("coins_100", 0, false)));
        answer(ConsumeResponseListener.class, "token-coins_100");
        // One report reaches the server once the consume is answered.
        await(() -> got.size() == 1);
        JSONObject body = new JSONObject(got.get(0).getBody().readUtf8());
        assertEquals("token-coins_100", body.getString("purchaseToken"));
        assertEquals("IAP", body.getString("order_type"));
        // The signature covers every field except md5, platform and order_type, with values joined
        // in key order (a TreeMap sorts them) and the fixed key string appended before hashing.
        TreeMap<String, String> signed = new TreeMap<>();
        body.keys().forEachRemaining(k -> signed.put(k, body.optString(k)));
        signed.keySet().removeAll(List.of("md5", "platform", "order_type"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest((String.join("", signed.values()) + "YOUR_MD5_KEY").getBytes());
        // %032x pads the digest to 32 lowercase hex digits, so a hash with leading zero bytes
        // still matches.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), body.getString("md5"));
        // The answer {"result":false} leaves the report stored under "requests".
        assertTrue(prefs("iap_reporter").contains("requests"));

        answer[0] = "{\"result\":true}";
        // A new GooglePay resends the stored report as it is; the true answer removes it, and the
        // second body must equal the first.
        new GooglePay(activity, "", url, Map.of());
        await(() -> got.size() == 2 && !prefs("iap_reporter").contains("requests"));
        assertEquals(body.toString(), new JSONObject(got.get(1).getBody().readUtf8()).toString());
        server.shutdown();
    }

    /**
     * The server answers on its own threads, so the recorded list passed in needs to be
     * synchronized; each request is recorded before it is answered.
     */
    private static MockWebServer serve(List<RecordedRequest> got, java.util.function.Function<RecordedRequest, MockResponse> answer) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                got.add(request);
                return answer.apply(request);
            }
        });
        server.start();
        return server;
    }
}
