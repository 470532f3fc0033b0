/*
 * Gson model of the subscription API's reply, keeping only the subscription id, which toString
 * prints, null included.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

public class SubscriptionResult {
    @SerializedName("subscription_id")
    private String subscriptionId;

    @Override
    public String toString() {
        return "SubscriptionResult{subscriptionId=" + subscriptionId + "}";
    }
}
