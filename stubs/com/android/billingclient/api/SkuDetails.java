// Stand-in for the Google Play Billing Library's SkuDetails, which no registry serves: called members only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** An item the store sells, from its JSON (productId, price). */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
