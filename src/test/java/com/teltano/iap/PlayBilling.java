package com.teltano.iap;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.union.game.console.GameConsole;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Google Play's side of the billing client in tests. Play is not on this machine (there the real client's setup
 * answers BILLING_UNAVAILABLE and each request SERVICE_DISCONNECTED) and Robolectric can't instrument the real
 * BillingClientImpl, so the shadowed builder builds this client instead: it keeps each request with its listener
 * for the test to answer, and the builder's purchases-updated listener for the test's own purchases.
 */
public class PlayBilling extends BillingClient {
    /** Unanswered requests: {params, listener} (a billing flow: {params, params}). */
    static final List<Object[]> requests = new ArrayList<>();
    /** The purchases-updated listeners, in the order the clients were built. */
    static final List<PurchasesUpdatedListener> updates = new ArrayList<>();

    /**
     * Builds a result holding only a response code, e.g. result(0) for OK.
     */
    static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** Takes the oldest unanswered request whose listener is of this type; null when there is none. */
    static Object[] take(Class<?> listenerType) {
        // Returns right after removing, so the for-each never goes on over the changed list.
        for (Object[] r : requests) {
            if (listenerType.isInstance(r[1])) {
                requests.remove(r);
                return r;
            }
        }
        return null;
    }

    /** Lets the app's background work and the main looper run until done (10 s at most). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms give 10 s at most. Each round lets the app's own work run between
        // sleeps.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            GameConsole.idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
    public static class Builder {
        /**
         * The builder under the shadow; setListener must return it so the app's builder chain goes
         * on.
         */
        @RealObject private BillingClient.Builder real;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return real;
        }

        @Implementation
        protected BillingClient build() {
            // Listeners are kept in build order. In the tests, index 0 is the client the Sugar
            // path builds first and index 1 the GooglePayV2 client.
            updates.add(listener);
            return new PlayBilling();
        }
    }

    private static void keep(Object params, Object listener) {
        requests.add(new Object[]{params, listener});
    }

    @Override public void startConnection(BillingClientStateListener listener) { keep(null, listener); }
    /**
     * The params are stored in both slots so take(BillingFlowParams.class) finds the flow. The
     * launch itself answers OK (0).
     */
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { keep(params, params); return result(0); }
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { keep(params, listener); }
    @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { keep(type, listener); }
    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) { keep(params, listener); }
    /**
     * Consume and acknowledge store the purchase token as params, so a test can check which
     * purchase was answered.
     */
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { keep(params.getPurchaseToken(), listener); }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { keep(params.getPurchaseToken(), listener); }
    /**
     * The client always reports ready and connected; setups still wait in requests until a test
     * answers them.
     */
    @Override public boolean isReady() { return true; }
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public void endConnection() { }
    // not called by the purchase paths
    @Override public BillingResult isFeatureSupported(String feature) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams p, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) { throw new UnsupportedOperationException(); }
}
