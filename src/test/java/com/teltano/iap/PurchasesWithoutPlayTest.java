/*
 * Uses the real billing client with no Play present, so both purchase paths fail from the start
 * and no price is ever known.
 */
package com.teltano.iap;

import static com.union.game.console.GameConsole.calls;
import static org.junit.Assert.assertNull;

import com.teltano.sugar.Sugar;
import com.union.game.console.GameConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The real billing client without Play (its setup answers BILLING_UNAVAILABLE): both paths answer unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesWithoutPlayTest {
    /**
     * No shadows are configured, so the real billing client is built and its setup answers
     * BILLING_UNAVAILABLE.
     */
    @Test
    public void purchasesAnswerUnpaidFromTheStart() throws Exception {
        calls.clear();
        GameConsole.state.put("getIapItems", "coins_100");
        GameConsole.start();
        Sugar.pay("coins_100");
        GooglePayV2.loadProducts("[{\"t\":0,\"id\":\"coins_100\"}]");
        GooglePayV2.pay("coins_100");
        // The real client answers on its own time, so both unpaid results are awaited rather than
        // expected right after idling.
        PlayBilling.await(() -> calls.contains("game <- onPayResult(coins_100, false, -1, payment_invalid)")
                && calls.contains("game <- notifyPurchaseResult(coins_100, 1, item_unavailable, )"));
        assertNull(Sugar.getPrice("coins_100"));
        assertNull(GooglePayV2.getPrice("coins_100"));
        GameConsole.state.clear();
    }
}
