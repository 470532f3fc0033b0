/*
 * Gson model of a user's profile. It maps six snake-case JSON keys onto fields that have getters
 * but no setters, so Gson is the only writer. A key missing from the reply leaves its field null.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("user_id")
    private String userId;
    @SerializedName("user_name")
    private String userName;
    @SerializedName("language")
    private String language;
    @SerializedName("account")
    private String account;
    @SerializedName("email")
    private String email;
    @SerializedName("nickname")
    private String nickname;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }
}
