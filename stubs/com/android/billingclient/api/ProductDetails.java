/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * A catalogue entry as the store's JSON describes it.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a catalogue entry's JSON and reads each field when asked; this stub's BillingClient never
 * builds one, since its product query always answers an empty list.
 */
public class ProductDetails {
    private final JSONObject parsed;

    ProductDetails(String json) throws JSONException {
        parsed = new JSONObject(json);
    }

    /** getDescription() */
    public String a() {
        return parsed.optString("description");
    }

    /** getName() */
    public String b() {
        return parsed.optString("name");
    }

    /** getOneTimePurchaseOfferDetails() */
    public OneTimePurchaseOfferDetails c() {
        JSONObject offer = parsed.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    /** getProductId() */
    public String e() {
        return parsed.optString("productId");
    }

    /** getProductType(): "inapp" or "subs" */
    public String f() {
        return parsed.optString("type");
    }

    /** getSubscriptionOfferDetails() */
    public List<SubscriptionOfferDetails> g() {
        // When the subscriptionOfferDetails array is absent this returns an empty list, unlike the
        // library, which returns null for a product that is not a subscription.
        List<SubscriptionOfferDetails> offers = new ArrayList<>();
        JSONArray list = parsed.optJSONArray("subscriptionOfferDetails");
        for (int i = 0; list != null && i < list.length(); i++) {
            offers.add(new SubscriptionOfferDetails(list.optJSONObject(i)));
        }
        return offers;
    }

    public static class OneTimePurchaseOfferDetails {
        private final JSONObject offer;

        OneTimePurchaseOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        /** getFormattedPrice() */
        public String a() {
            return offer.optString("formattedPrice");
        }

        /** getPriceCurrencyCode() */
        public String c() {
            return offer.optString("priceCurrencyCode");
        }
    }

    public static class SubscriptionOfferDetails {
        private final JSONObject offer;

        SubscriptionOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        /** getOfferToken() */
        public String a() {
            return offer.optString("offerIdToken");
        }

        /** getPricingPhases() */
        public PricingPhases b() {
            return new PricingPhases(offer.optJSONArray("pricingPhases"));
        }
    }

    public static class PricingPhases {
        private final JSONArray phases;

        PricingPhases(JSONArray phases) {
            this.phases = phases;
        }

        /** getPricingPhaseList() */
        public List<PricingPhase> a() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; phases != null && i < phases.length(); i++) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }

    public static class PricingPhase {
        private final JSONObject phase;

        PricingPhase(JSONObject phase) {
            this.phase = phase;
        }

        /** getFormattedPrice() */
        public String a() {
            return phase.optString("formattedPrice");
        }

        /** getPriceCurrencyCode() */
        public String b() {
            return phase.optString("priceCurrencyCode");
        }
    }
}
