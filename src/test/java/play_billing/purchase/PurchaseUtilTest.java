/*
 * Tests the app's PurchaseUtil end to end: prices, buying and granting, server validation under a
 * verify key, the error codes shown in dialogs, kept non-consumables, items bought on another
 * device, and restore. beforeStart registers two products before the app starts, and @After
 * empties the billing store again. Each test first calls ready, which gives the app and server the
 * same key, waits for billing and sets a surface. With an empty key no validation request reaches
 * the server, as the first test asserts. buy completes the pending flow with a response code,
 * granted advances frames until the item flag is set, and last() returns the newest dialog.
 */
package play_billing.purchase;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.obdeTia.AppTestBase;
import jp.obdeTia.SystemHelper;

import org.junit.After;
import org.junit.Test;

/** Billing through the hub's PurchaseUtil against the billing and server stand-ins (item 1 consumable, 2 not). */
public class PurchaseUtilTest extends AppTestBase {
    /**
     * The endpoint that receives both validation requests and error logs; request(i) is its i-th
     * call in arrival order.
     */
    private static final String PHP = "purchaseLogSetV2.php";
    /**
     * Stays null until ready() has run.
     */
    private PurchaseUtil p;

    @Override
    protected void beforeStart() throws Exception {
        super.beforeStart();
        // BillingClient keeps its products statically, so any left from an earlier test are
        // cleared before these two are added.
        BillingClient.reset();
        // Prices are given in micros, 120000000 being 120 yen; the validation request sends this
        // raw value, "250000000" for item 2.
        BillingClient.addProduct("id01", "¥120", 120000000L, "JPY", "Coins (100)", "100 coins");
        BillingClient.addProduct("id02", "¥250", 250000000L, "JPY", "No ads", "removes ads");
    }

    @After
    public void emptyStore() {
        BillingClient.reset();
    }

    private void ready(String key) throws Exception {
        p = app.purchase;
        // The same key goes to both sides; an empty key skips server validation entirely.
        app.config.verifyKey = key;
        server.setVerifyKey(key);
        waitFor(() -> p.billingReady);
        surface(1280, 720);
    }

    /**
     * The dialog queue is circular, so walking until next returns to head stops on the newest
     * entry; a lone dialog is its own next and is returned, and an empty queue gives null.
     */
    private SystemHelper.MessageDialog last() {
        SystemHelper.MessageDialog d = app.systemHelper.dialogQueue.head;
        while (d != null && d.next != app.systemHelper.dialogQueue.head) d = d.next;
        return d;
    }

    private void waitDialog(String text) throws Exception {
        waitFor(() -> last() != null && last().message.contains(text));
    }

    private void buy(int itemNo, int code) throws Exception {
        p.purchase(itemNo);
        // completePurchase finishes the flow opened by purchase with the given response code, and
        // idle() then runs the app's callbacks.
        BillingClient.completePurchase(code);
        idle();
    }

    private void granted(int itemNo) throws Exception {
        waitFor(() -> {
            // Each poll advances one frame, so any granting that happens in the frame loop gets to
            // run.
            frames(1);
            return p.itemFlags[itemNo - 1];
        });
        // itemNo is 1-based against 0-based arrays: item 1 reads index 0 and the record "tmpID01".
        assertEquals(p.itemValues[itemNo - 1], app.systemHelper.readNumberRecord("tmpID0" + itemNo).intValue());
    }

    private Map<String, String> request(int i) {
        return server.requests(PHP).get(i);
    }

    /** Another device of the account buys sku: the store knows it, this app doesn't. */
    private void buyElsewhere(String sku) throws Exception {
        // A separate client with an empty listener, so the app itself never hears about this
        // purchase.
        BillingClient c = BillingClient.newBuilder(app.activity).setListener((r, l) -> { }).build();
        c.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult r) { }
            public void onBillingServiceDisconnected() { }
        });
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        c.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build(), (r, l) -> found.addAll(l));
        // The SKU query answers asynchronously, so the flow is launched only after its details
        // have arrived.
        waitFor(() -> !found.isEmpty());
        c.launchBillingFlow(app.activity, BillingFlowParams.newBuilder().setSkuDetails(found.get(0)).build());
        BillingClient.completePurchase(BillingClient.BillingResponseCode.OK);
        idle();
    }

    @Test
    public void pricesLoadAndABoughtConsumableIsGrantedAndConsumedWithoutKey() throws Exception {
        ready("");
        // Prices are keyed by the upper-cased SKU, "ID01" for "id01".
        assertEquals("¥120", p.prices.get("ID01").price);
        assertEquals("¥250", p.prices.get("ID02").price);
        buy(1, BillingClient.BillingResponseCode.OK);
        granted(1);
        waitDialog("Purchase has been completed");
        assertEquals("Thank you!", last().title);
        assertTrue(server.requests(PHP).isEmpty());
        // An empty purchase history shows that the consumable was consumed after granting.
        waitFor(() -> p.purchaseHistory.isEmpty());   // consumed
        assertEquals(0, app.systemHelper.pendingCount());
    }

    @Test
    public void serverValidatesTheBuyAndAKeptItemIsProcessedAgainOnTheNextBuy() throws Exception {
        ready("k");
        buy(2, BillingClient.BillingResponseCode.OK);
        granted(2);
        // Two requests: the validation check first, then the confirmation carrying isConfirm "0"
        // and the same ID.
        waitFor(() -> server.requests(PHP).size() == 2);
        Map<String, String> check = request(0);
        assertEquals("id02", check.get("itemID"));
        assertEquals("2", check.get("itemNo"));
        assertEquals("false", check.get("isConsumable"));
        assertEquals(app.packageName, check.get("packageName"));
        assertEquals("JPY", check.get("currency"));
        assertEquals("250000000", check.get("price"));
        assertEquals(app.uuid, check.get("UUID"));
        // ID is the HMAC-SHA256 of the purchase token under the shared key.
        assertEquals(app.systemHelper.hmacSha256(check.get("purchaseToken"), "k"), check.get("ID"));
        assertEquals("0", request(1).get("isConfirm"));
        assertEquals(check.get("ID"), request(1).get("ID"));
        waitDialog("Purchase has been completed");

        // not consumed: buying it again offers to process the kept purchase, which the server knows already
        p.purchase(2);
        // Item 2 is still owned, so a new buy offers the kept purchase instead of opening a flow.
        assertTrue(last() instanceof PurchaseUtil.PendingPurchaseDialog);
        last().onPositive();
        // The server has already used this token, so processing the kept purchase ends in -3.
        waitDialog("errorCode:-3");
        assertEquals("No ads", last().title);
        assertEquals(check.get("purchaseToken"), request(2).get("purchaseToken"));
        assertEquals(1, p.purchaseHistory.size());
        assertEquals(0, app.systemHelper.pendingCount());
    }

    @Test
    public void validationFailuresAreShownAndLogged() throws Exception {
        ready("k");
        String pkg = app.packageName;
        // The receipt's package no longer matches the app's, so the client rejects it with -2 and
        // logs the mismatch.
        app.packageName = "other.app";  // a receipt of another app
        buy(1, BillingClient.BillingResponseCode.OK);
        waitDialog("errorCode:-2");
        app.packageName = pkg;
        waitFor(() -> server.requests(PHP).size() == 1);
        assertEquals("CLEINT packageName validate", request(0).get("error"));

        server.setVerifyKey("x");  // the server doesn't know the token: invalid, nothing to log
        p.purchase(1);
        last().onPositive();
        waitDialog("errorCode:-1");
        // The count reaches 2 from the earlier log plus this check; a -1 result adds no log.
        assertEquals(2, server.requests(PHP).size());

        server.setVerifyKey("k");  // a reply signed for another player
        p.purchase(1);
        last().onPositive();
        while (server.requests(PHP).size() < 3) Thread.sleep(10);
        String uuid = app.uuid;
        app.uuid = "someone else";
        waitDialog("errorCode:-101");
        app.uuid = uuid;
        // The fourth request is the log that follows -101.
        waitFor(() -> server.requests(PHP).size() == 4);
        assertEquals("CLEINT validate2", request(3).get("error"));

        p.purchase(1);  // the server has used the token now: not granted, but a consumable is consumed
        last().onPositive();
        waitDialog("errorCode:-3");
        waitFor(() -> p.purchaseHistory.isEmpty());

        server.stop();
        buy(1, BillingClient.BillingResponseCode.OK);
        // With the server down the buy ends in -5 and the item stays ungranted.
        waitDialog("server is down");
        assertTrue(last().message.contains("errorCode:-5"));
        assertFalse(p.itemFlags[0]);
        assertEquals(0, app.systemHelper.pendingCount());
    }

    @Test
    public void cancelledFailedAndAlreadyOwnedBuys() throws Exception {
        ready("");
        buy(1, BillingClient.BillingResponseCode.USER_CANCELED);
        // A user cancel opens no dialog.
        assertNull(last());
        assertEquals(0, app.systemHelper.pendingCount());

        buy(1, BillingClient.BillingResponseCode.ERROR);
        // BillingResponseCode.ERROR is 6, and the dialog takes the product's title.
        waitDialog("error code:6");
        assertEquals("Coins (100)", last().title);
        assertEquals(0, app.systemHelper.pendingCount());

        buyElsewhere("id02");
        p.purchase(2);
        waitDialog("already owned");
        // The positive answer restores only the item owned elsewhere, so no restore-complete
        // message appears.
        last().onPositive();  // restores this item only
        granted(2);
        assertFalse(last().message.contains("Restore is complete."));
    }

    @Test
    public void restoreAllRevalidatesConsumablesAndGrantsTheRest() throws Exception {
        ready("");
        buyElsewhere("id01");
        buyElsewhere("id02");
        // -1 asks to restore every item the store reports.
        p.restore(-1);
        waitDialog("Restore is complete.");
        granted(1);
        granted(2);
        // Only the non-consumable remains in the history once the consumable has been consumed.
        waitFor(() -> p.purchaseHistory.size() == 1);   // the consumable is consumed
        assertEquals(0, app.systemHelper.pendingCount());
    }
}
