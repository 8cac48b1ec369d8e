// Stand-in for Google Play Billing (com.android.billingclient.api): a plain replacement so the app's code runs; not the real library.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final String sku;

    SkuDetails(String json) throws JSONException {
        this.json = json;
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return json;
    }
}
