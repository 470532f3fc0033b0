/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * A purchase as the store's JSON describes it.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String json;
    private final JSONObject parsed;

    public Purchase(String json) throws JSONException {
        this.json = json;
        this.parsed = new JSONObject(json);
    }

    /** getOriginalJson() */
    public String a() {
        return json;
    }

    /** getPurchaseState(): 1 purchased, 2 pending, 0 unspecified (the JSON says 0 and 4). */
    public int b() {
        switch (parsed.optInt("purchaseState", 1)) {
            case 0:
                return 1;
            case 4:
                return 2;
            default:
                return 0;
        }
    }

    /** getPurchaseTime() */
    public long c() {
        return parsed.optLong("purchaseTime");
    }

    /** getPurchaseToken() */
    public String d() {
        return parsed.optString("purchaseToken");
    }

    /** getProducts() */
    public ArrayList<String> f() {
        ArrayList<String> ids = new ArrayList<>();
        JSONArray products = parsed.optJSONArray("productIds");
        for (int i = 0; products != null && i < products.length(); i++) {
            ids.add(products.optString(i));
        }
        return ids;
    }

    /** isAcknowledged() */
    public boolean g() {
        return parsed.optBoolean("acknowledged", true);
    }
}
