/*
 * Describes the account's current purchase: its status, type, expiry and two device capacity
 * counts. Gson decodes it from one JSON object through fromJson.
 */
package com.obtazo.swiftlink.mirror.Account.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

public class PurchasedInfo {

    /**
     * These are the codes for status: 1 means valid, 2 invalid and 3 too many devices. Any other
     * value matches none of them, so callers comparing against these constants need a fallback
     * branch.
     */
    public static final int ACCOUNT_STATUS_VALID = 1;
    public static final int ACCOUNT_STATUS_INVALID = 2;
    public static final int ACCOUNT_STATUS_TOO_MUCH_DEVICE = 3;

    @SerializedName("title")
    private String title;
    @SerializedName("status")
    private int status;
    @SerializedName("type")
    private int type;
    @SerializedName("expiredTime")
    private String expiredTime;
    @SerializedName("capacity")
    private int capacity;
    /**
     * This field uses the snake_case key, unlike every other field in the class.
     */
    @SerializedName("online_capacity")
    private int online_capacity;

    /**
     * Arguments come in field order, and status should be one of the ACCOUNT_STATUS_ codes.
     */
    public PurchasedInfo(String title, int status, int type, String expiredTime, int capacity, int online_capacity) {
        this.title = title;
        this.status = status;
        this.type = type;
        this.expiredTime = expiredTime;
        this.capacity = capacity;
        this.online_capacity = online_capacity;
    }

    /**
     * Reads a single JSON object, not an array, using the annotated keys.
     */
    public static PurchasedInfo fromJson(String json) {
        return JsonUtil.fromJson(json, PurchasedInfo.class);
    }

    public int getCapacity() {
        return capacity;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public int getOnline_capacity() {
        return online_capacity;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }


    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setOnline_capacity(int online_capacity) {
        this.online_capacity = online_capacity;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

}
