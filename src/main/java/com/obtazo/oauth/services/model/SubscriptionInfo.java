package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * A store subscription, encrypted, as sent to the subscription API.
 */
public class SubscriptionInfo {
    @SerializedName("info")
    private String info;

    public void setInfo(String info) {
        this.info = info;
    }
}
