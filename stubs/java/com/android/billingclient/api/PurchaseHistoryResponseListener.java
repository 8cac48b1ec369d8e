// Stand-in for Google Play Billing (com.android.billingclient.api): a plain replacement so the app's code runs; not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
