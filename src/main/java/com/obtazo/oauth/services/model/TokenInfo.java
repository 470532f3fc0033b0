/*
 * Gson model of a token reply: the access token and the expires_in number, kept exactly as sent.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

public class TokenInfo {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("expires_in")
    private long expiresTime;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
