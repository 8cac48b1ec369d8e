// Stand-in for Google Play Billing (com.android.billingclient.api): a plain replacement so the app's code runs; not the real library.
// The "store" (products offered, items owned, purchase history, the one open purchase screen) is static state that a test
// or the app's start fills through addProduct(); nothing is bought until a test calls completePurchase().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Object LOCK = new Object();
    private static final Map<String, String> products = new LinkedHashMap<>();             // sku -> SkuDetails JSON
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();              // sku -> unconsumed purchase
    private static final Map<String, PurchaseHistoryRecord> history = new LinkedHashMap<>(); // sku -> latest purchase
    private static BillingClient pendingClient;
    private static String pendingSku;

    private final String packageName;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(String packageName, PurchasesUpdatedListener listener) {
        this.packageName = packageName;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored in this stub, so build() works without it; the real builder's build() throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even with no listener, after which purchase results are dropped in
         * deliverPurchasesUpdated; the real build() throws IllegalArgumentException for a null
         * listener.
         */
        public BillingClient build() {
            return new BillingClient(context.getPackageName(), listener);
        }
    }

    // ---- test hooks -------------------------------------------------------------------------------------------------

    /** Puts an in-app product on offer (or replaces it). */
    public static void addProduct(String sku, String price, long priceMicros, String currency, String title, String description) {
        try {
            String json = new JSONObject()
                    .put("productId", sku)
                    .put("price", price)
                    .put("price_amount_micros", priceMicros)
                    .put("price_currency_code", currency)
                    .put("title", title)
                    .put("description", description)
                    .toString();
            synchronized (LOCK) {
                products.put(sku, json);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Finishes the open purchase screen with the given response code. OK buys the item (it becomes owned and enters the
     * history) and sends it to onPurchasesUpdated; any other code sends that code with a null list. Delivered later on
     * the main looper. Throws IllegalStateException if no purchase screen is open.
     */
    public static void completePurchase(int responseCode) {
        final BillingClient client;
        List<Purchase> purchases = null;
        synchronized (LOCK) {
            if (pendingClient == null) throw new IllegalStateException("no billing flow pending");
            client = pendingClient;
            if (responseCode == BillingResponseCode.OK) {
                Purchase purchase = client.newPurchase(pendingSku);
                owned.put(pendingSku, purchase);
                history.put(pendingSku, new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
                purchases = new ArrayList<>();
                purchases.add(purchase);
            }
            pendingClient = null;
            pendingSku = null;
        }
        client.deliverPurchasesUpdated(new BillingResult(responseCode, ""), purchases);
    }

    /** Empties the store: no products, nothing owned, no history, no open purchase screen. */
    public static void reset() {
        synchronized (LOCK) {
            products.clear();
            owned.clear();
            history.clear();
            pendingClient = null;
            pendingSku = null;
        }
    }

    // ---- client API -------------------------------------------------------------------------------------------------

    public void startConnection(final BillingClientStateListener stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK after one turn of the main looper, and ready then stays
                // true; the real client binds to the Play service, which can fail or disconnect.
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    l.onSkuDetailsResponse(disconnected(), null);
                    return;
                }
                List<SkuDetails> list = new ArrayList<>();
                synchronized (LOCK) {
                    if (SkuType.INAPP.equals(params.type)) {
                        for (String sku : params.skus) {
                            String json = products.get(sku);
                            if (json != null) list.add(skuDetails(json));
                        }
                    }
                }
                l.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        synchronized (LOCK) {
            String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
            if (!ready) {
                result = disconnected();
            } else if (sku == null) {
                result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SkuDetails must be set");
            } else if (!products.containsKey(sku)) {
                result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
            } else if (owned.containsKey(sku)) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            } else {
                // No purchase screen is shown: the flow waits for completePurchase, and a later
                // launch replaces this pending one; the real client opens the Play purchase UI.
                pendingClient = this;
                pendingSku = sku;
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        deliverPurchasesUpdated(result, null);
        return result;
    }

    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    l.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
                    return;
                }
                List<Purchase> list = new ArrayList<>();
                synchronized (LOCK) {
                    if (SkuType.INAPP.equals(skuType)) list.addAll(owned.values());
                }
                l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    l.onPurchaseHistoryResponse(disconnected(), null);
                    return;
                }
                List<PurchaseHistoryRecord> list = new ArrayList<>();
                synchronized (LOCK) {
                    if (SkuType.INAPP.equals(skuType)) list.addAll(history.values());
                }
                l.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), list);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!ready) {
                    l.onConsumeResponse(disconnected(), params.purchaseToken);
                    return;
                }
                int code = BillingResponseCode.ITEM_NOT_OWNED;
                synchronized (LOCK) {
                    for (Map.Entry<String, Purchase> e : owned.entrySet()) {
                        if (e.getValue().purchaseToken.equals(params.purchaseToken)) {
                            owned.remove(e.getKey());
                            code = BillingResponseCode.OK;
                            break;
                        }
                    }
                }
                l.onConsumeResponse(new BillingResult(code, ""), params.purchaseToken);
            }
        });
    }

    // ---- internals --------------------------------------------------------------------------------------------------

    private Purchase newPurchase(String sku) {
        try {
            String json = new JSONObject()
                    .put("productId", sku)
                    .put("packageName", packageName)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", "")
                    .put("purchaseState", 1)
                    .toString();
            // Purchases carry an empty signature, unlike Play, which signs the purchase JSON;
            // purchaseState 1 matches Purchase.PurchaseState.PURCHASED.
            return new Purchase(json, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SkuDetails skuDetails(String json) {
        try {
            return new SkuDetails(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deliverPurchasesUpdated(final BillingResult result, final List<Purchase> purchases) {
        if (listener == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result, purchases);
            }
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
