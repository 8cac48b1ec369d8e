// Stand-in for Google Play Billing (com.android.billingclient.api): a plain replacement so the app's code runs; not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final String signature;
    final String sku;
    final String purchaseToken;
    private final int purchaseState;

    Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.json = json;
        this.signature = signature;
        this.sku = o.getString("productId");
        this.purchaseToken = o.getString("purchaseToken");
        this.purchaseState = o.getInt("purchaseState");
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }
}
