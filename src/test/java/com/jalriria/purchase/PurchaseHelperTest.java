/*
 * Runs PurchaseHelper through the calls the engine makes, and checks the results through the calls
 * it records on Engine. Billing results are posted to the main looper, so each action is followed
 * by idle() before anything is asserted. setUp resets the helper's static state and the
 * BillingClient store, registers two products, builds the game activity and then clears the Engine
 * record, so each test sees only its own calls. Tests that need a client that is not yet connected
 * call destroy() and init() again without idling. tearDown destroys the helper again so its static
 * state does not carry over.
 */
package com.jalriria.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalriria.ShakerApplication;
import com.jalriria.ShakerGameActivity;

import engine.Engine;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The engine's calls into PurchaseHelper, once the game activity has initialised it. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {
    /**
     * Prefixes of the recorded callback names for the billing path and for the external-link path.
     * Tests join a prefix with a method name, e.g. GBM + "onProductsResponse".
     */
    private static final String GBM = "GoogleBillingManager.";
    private static final String ECL = "GoogleECLBillingManager.";
    /**
     * Program id passed to makeBillingProgramAvailable before init, so the client that connects
     * afterwards reports external links as available.
     */
    private static final int EXTERNAL_LINKS = 1;

    private ShakerGameActivity activity;

    /**
     * Drains every task queued on the main looper. Billing callbacks run there, so recorded engine
     * calls only appear after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Arguments of the most recent recorded call with that name, or null if none was recorded. The
     * empty-query check relies on that null.
     */
    private static Object[] last(String name) {
        return Engine.last(name);
    }

    /** The engine calls whose names start with the prefix, in order. */
    private static List<Engine.Call> calls(String prefix) {
        // Filtering keeps the recording order, so the replay check can compare the sequence across
        // different callback names.
        return Engine.calls().stream().filter(c -> c.name.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The parameters of the last success_products_query analytics event. */
    private static void assertQueryReport(String valid, String queried, String invalid) {
        // The loop overwrites report, so the last matching event wins. If no event matched, report
        // stays null and getString throws, which fails the test.
        Bundle report = null;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(ShakerApplication.get()).getEvents()) {
            if (e.name.equals("success_products_query")) report = e.params;
        }
        assertEquals(valid, report.getString("valid_skus"));
        assertEquals(queried, report.getString("queried_skus"));
        assertEquals(invalid, report.getString("invalid_queried_skus"));
    }

    /** Buys the product with the next flow ending in that state (0: the user cancels). */
    private static void buy(String id, int state) {
        // purchaseProduct only starts the flow. Its outcome arrives on the looper, which is why
        // idle() follows.
        BillingClient.setNextFlowState(state);
        PurchaseHelper.purchaseProduct(id);
        idle();
    }

    @Before
    public void setUp() {
        PurchaseHelper.destroy(); // the helper's state is static: start from a fresh one
        BillingClient.resetStore();
        BillingClient.addProduct("coins_100");
        BillingClient.addProduct("gems_5");
        activity = Robolectric.buildActivity(ShakerGameActivity.class).setup().get(); // onCreate inits and connects
        // Clearing after setup keeps calls made while the activity connected out of the counts
        // below.
        Engine.clear();
    }

    @After
    public void tearDown() {
        PurchaseHelper.destroy();
    }

    @Test
    public void productIsQueriedBoughtAndConsumed() {
        // This is already true because the connection made during setup has completed.
        assertTrue(PurchaseHelper.isPurchaseSupported());
        PurchaseHelper.queryProductIds(new String[]{"coins_100"});
        idle();
        assertEquals(1, Engine.count(GBM + "onProductsResponse"));
        // getProductDetails reads the cache that the query answer filled.
        assertEquals("coins_100", PurchaseHelper.getProductDetails("coins_100").getProductId());

        BillingClient.setNextFlowState(Purchase.PurchaseState.PURCHASED);
        PurchaseHelper.purchaseProduct("coins_100");
        // The flag is set to true as soon as the flow starts, before any idle. The flow's result
        // handler sets it back to false.
        assertEquals(true, last("ShakerGameActivity.setIsNetworkEnabledOnPause")[0]);
        idle();
        assertEquals(false, last("ShakerGameActivity.setIsNetworkEnabledOnPause")[0]);
        // Argument layout: [0] order id, [1] product id, [2] purchase token, [3] a flag, [4] the
        // purchase JSON. The JSON contains both the order id and the token.
        Object[] done = last(GBM + "onTransactionCompleted");
        assertEquals("coins_100", done[1]);
        assertEquals(true, done[3]); // the engine verifies it with its server
        assertTrue(((String) done[4]).contains("\"orderId\":\"" + done[0] + "\""));
        assertTrue(((String) done[4]).contains((String) done[2]));

        // verified, the engine consumes it: nothing is left to verify and it can be bought again
        PurchaseHelper.consumePurchase((String) done[2]);
        idle();
        PurchaseHelper.checkForNonVerifiedTransactionsAsync();
        idle();
        // After the consume nothing is owned, so the check replays no transactions and reports
        // false.
        assertArrayEquals(new Object[]{false}, last(GBM + "onHasNonVerifiedTransactionsCompleted"));
        buy("coins_100", Purchase.PurchaseState.PURCHASED);
        assertEquals(2, Engine.count(GBM + "onTransactionCompleted"));
        // The second purchase of the same product gets a new token, which shows the consumed
        // purchase is gone.
        assertNotEquals(done[2], last(GBM + "onTransactionCompleted")[2]);
    }

    @Test
    public void queriesWaitForTheConnectionAndAnswerFromTheCache() {
        // destroy() then init() without idling leaves the client created but not connected.
        PurchaseHelper.destroy();
        PurchaseHelper.init(activity);
        // before the connection is ready the query is dropped, not queued
        assertFalse(PurchaseHelper.isPurchaseSupported());
        PurchaseHelper.queryProductIds(new String[]{"coins_100"});
        idle();
        // The idle above drains the dropped query and also completes the connection, so the next
        // query is answered.
        assertEquals(0, Engine.count(GBM + "onProductsResponse"));

        // repeated ids are asked once; unknown ids are not cached
        PurchaseHelper.queryProductIds(new String[]{"coins_100", "old_offer", "coins_100"});
        idle();
        assertEquals(1, Engine.count(GBM + "onProductsResponse"));
        assertNull(PurchaseHelper.getProductDetails("old_offer"));
        // The duplicate id is removed and first-seen order is kept, giving "coins_100,old_offer".
        // Only old_offer is reported invalid.
        assertQueryReport("coins_100", "coins_100,old_offer", "old_offer");
        // a later query keeps what earlier ones found
        PurchaseHelper.queryProductIds(new String[]{"gems_5"});
        idle();
        assertEquals(2, Engine.count(GBM + "onProductsResponse"));
        assertEquals("coins_100", PurchaseHelper.getProductDetails("coins_100").getProductId());
        assertEquals("gems_5", PurchaseHelper.getProductDetails("gems_5").getProductId());
        // "valid" puts gems_5 before coins_100, even though gems_5 was cached later.
        assertQueryReport("gems_5,coins_100", "gems_5", ""); // valid: the whole cache, in its order

        // an empty query gets no answer; an id never queried cannot be bought
        PurchaseHelper.queryProductIds(new String[0]);
        PurchaseHelper.purchaseProduct("old_offer");
        idle();
        assertEquals(2, Engine.count(GBM + "onProductsResponse"));
        // Still null because purchaseProduct returns for an id missing from the cache before it
        // touches the network flag.
        assertNull(last("ShakerGameActivity.setIsNetworkEnabledOnPause"));
    }

    @Test
    public void flowOutcomesAndNonVerifiedTransactions() {
        PurchaseHelper.queryProductIds(new String[]{"coins_100", "gems_5"});
        idle();
        PurchaseHelper.checkForNonVerifiedTransactionsAsync();
        idle();
        // Nothing has been bought yet, so the check reports false.
        assertArrayEquals(new Object[]{false}, last(GBM + "onHasNonVerifiedTransactionsCompleted"));

        buy("gems_5", 0); // the user backs out
        Object[] failed = last(GBM + "onTransactionFailed");
        // There is no purchase, so the order id is "NA". failed[1] carries the billing response
        // code.
        assertEquals("NA", failed[0]);
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, failed[1]);
        assertEquals(true, failed[3]);

        buy("gems_5", Purchase.PurchaseState.PENDING);
        // A pending purchase reports only the product id.
        assertArrayEquals(new Object[]{"gems_5"}, last(GBM + "onTransactionPending"));
        buy("coins_100", Purchase.PurchaseState.PURCHASED);
        Object[] done = last(GBM + "onTransactionCompleted");

        // not consumed yet: buying it again is refused for good
        buy("coins_100", Purchase.PurchaseState.PURCHASED);
        failed = last(GBM + "onTransactionFailed");
        assertEquals(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, failed[1]);
        assertEquals(true, failed[3]);
        assertEquals(1, Engine.count(GBM + "onTransactionCompleted"));

        // the check replays what is owned, then reports that there was something
        Engine.clear();
        PurchaseHelper.checkForNonVerifiedTransactionsAsync();
        idle();
        List<Engine.Call> replay = calls(GBM);
        // Three calls in order: the pending gems_5, then the owned coins_100 with exactly the
        // arguments of its first completion, then true.
        assertEquals(3, replay.size());
        assertEquals(GBM + "onTransactionPending", replay.get(0).name);
        assertArrayEquals(done, replay.get(1).args);
        assertEquals(GBM + "onHasNonVerifiedTransactionsCompleted", replay.get(2).name);
        assertArrayEquals(new Object[]{true}, replay.get(2).args);
    }

    @Test
    public void externalLinkNeedsAReadyClientAndAnEligibleUser() {
        // The default store has no billing program available, so the check answers false with
        // BILLING_UNAVAILABLE.
        PurchaseHelper.checkExternalLinkEligibility();
        idle();
        Object[] eligibility = last(ECL + "onEclEligibilityResult");
        assertEquals(false, eligibility[0]);
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, eligibility[1]);
        assertFalse(PurchaseHelper.isEclEligible());
        // When the user is not eligible, the token request is answered at once with a null token.
        PurchaseHelper.getExternalTransactionToken();
        assertArrayEquals(new Object[]{null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "User is not eligible for external content links"},
                last(ECL + "onEclTransactionToken"));

        // a fresh client is not ready until connected
        PurchaseHelper.destroy();
        PurchaseHelper.init(activity);
        PurchaseHelper.checkExternalLinkEligibility();
        PurchaseHelper.getExternalTransactionToken();
        PurchaseHelper.launchExternalLink("https://shop.example.com/checkout");
        // With the client not connected, all three calls answer synchronously with code -1 and the
        // same message, before any idle.
        assertArrayEquals(new Object[]{false, -1, "Billing client is not ready"}, last(ECL + "onEclEligibilityResult"));
        assertArrayEquals(new Object[]{null, -1, "Billing client is not ready"}, last(ECL + "onEclTransactionToken"));
        assertArrayEquals(new Object[]{-1, "Billing client is not ready"}, last(ECL + "onEclLaunchExternalLinkResult"));
        idle();
    }

    @Test
    public void eligibleUserGetsATokenAndTheLink() {
        PurchaseHelper.destroy();
        // The program is made available before init, so the eligibility check made on connect
        // finds it.
        BillingClient.makeBillingProgramAvailable(EXTERNAL_LINKS);
        PurchaseHelper.init(activity);
        idle();
        // the check on connect tells the engine nothing but lets the token through
        assertTrue(PurchaseHelper.isEclEligible());
        assertNull(last(ECL + "onEclEligibilityResult"));
        PurchaseHelper.getExternalTransactionToken();
        PurchaseHelper.getExternalTransactionToken();
        idle();
        // The two requests produce two answers. The first has code 0 and a non-empty token, and
        // the two tokens differ.
        List<Engine.Call> tokens = calls(ECL + "onEclTransactionToken");
        assertEquals(0, tokens.get(0).args[1]);
        assertFalse(((String) tokens.get(0).args[0]).isEmpty());
        assertNotEquals(tokens.get(0).args[0], tokens.get(1).args[0]); // each transaction gets its own token

        // An empty URL is refused synchronously with DEVELOPER_ERROR.
        PurchaseHelper.launchExternalLink("");
        assertArrayEquals(new Object[]{BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Checkout url is empty"},
                last(ECL + "onEclLaunchExternalLinkResult"));
        PurchaseHelper.launchExternalLink("https://shop.example.com/checkout?offer=7");
        idle();
        assertEquals(0, last(ECL + "onEclLaunchExternalLinkResult")[0]);
        // Two results in total: the refusal of the empty URL and the successful launch.
        assertEquals(2, Engine.count(ECL + "onEclLaunchExternalLinkResult"));
    }
}
