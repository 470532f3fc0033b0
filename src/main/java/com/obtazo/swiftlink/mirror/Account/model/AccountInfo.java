/*
 * Holds a signed-in account's profile and tokens, mapped by Gson to lowercase and snake_case JSON
 * keys. It converts to and from JSON through JsonUtil, so it can be stored as a string and
 * restored later.
 */
package com.obtazo.swiftlink.mirror.Account.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

public class AccountInfo {
    @SerializedName("nickname")
    private String nickname;
    @SerializedName("token")
    private String token;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("headimgurl")
    private String headimgurl;
    @SerializedName("utcDate")
    private String utcDate;

    /**
     * Arguments come in field order. All three token strings share one type, so swapping them at a
     * call site would compile without error.
     */
    public AccountInfo(String nickName, String token, String refreshToken, String accessToken, String headImgUrl, String utcDate) {
        this.nickname = nickName;
        this.token = token;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.headimgurl = headImgUrl;
        this.utcDate = utcDate;
    }

    /**
     * Reads the keys named in the annotations, so a string written by toJson can be read back
     * here.
     */
    public static AccountInfo fromJson(String json) {
        return JsonUtil.fromJson(json, AccountInfo.class);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUtcDate() {
        return utcDate;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUtcDate(String utcDate) {
        this.utcDate = utcDate;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
