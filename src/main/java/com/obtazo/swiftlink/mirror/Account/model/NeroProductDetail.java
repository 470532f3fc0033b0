/*
 * Describes one purchasable product decoded by Gson, identified by a string type code that
 * getTypeBySubsType derives from the subscription enum. Single objects and arrays are both read
 * through JsonUtil. toJson writes the same annotated keys back, so a stored detail can be
 * restored.
 */
package com.obtazo.swiftlink.mirror.Account.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.pay.SubscriptionType;

import java.util.List;

public class NeroProductDetail {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("price")
    private String price;
    /**
     * Holds one of the TYPE_ codes below as a string, so compare it with equals against those
     * constants rather than with ==.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("loginCount")
    private int loginCount;
    @SerializedName("time")
    private String time;
    @SerializedName("visible")
    private int visible;
    @SerializedName("flag")
    private String flag;


    //7天版本
    public static final String TYPE_7_DAYS = "1";
    //30天版本
    public static final String TYPE_30_DAYS = "2";
    //365天版本
    public static final String TYPE_365_DAYS = "3";
    //Life_Time
    public static final String TYPE_LIFE_TIME = "4";
    //Test 1 min
    public static final String TYPE_ONE_MIN = "6";
    //UnKnow
    public static final String TYPE_UNKNOW = "0";

    /**
     * Arguments come in field order, and type should be one of the TYPE_ code strings.
     */
    public NeroProductDetail(int id, String name, String description, String price, String type, int loginCount, String time, int visible, String flag) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.price = price;
        this.type = type;
        this.loginCount = loginCount;
        this.time = time;
        this.visible = visible;
        this.flag = flag;
    }

    public static NeroProductDetail fromJson(String json) {
        return JsonUtil.fromJson(json, NeroProductDetail.class);
    }

    /**
     * Maps each named subscription kind to its code, and any other constant returns TYPE_UNKNOW.
     * No kind maps to "5". For example, Daily30Day gives "2" and TestVipOneMin gives "6". A null
     * argument throws NullPointerException, as any switch on a null enum does.
     */
    public static String getTypeBySubsType(SubscriptionType subscriptionType) {
        switch (subscriptionType) {
            case Daily7Day:
                return  TYPE_7_DAYS;
            case Daily30Day:
                return  TYPE_30_DAYS;
            case Daily365Day:
                return  TYPE_365_DAYS;
            case DailyLifetime:
                return  TYPE_LIFE_TIME;
            case TestVipOneMin:
                return  TYPE_ONE_MIN;
            default:
                return TYPE_UNKNOW;
        }
    }

    /**
     * Use this for a JSON array, because fromJson expects a single object.
     */
    public static List<NeroProductDetail> listFromJson(String json) {
        return JsonUtil.fromJsonList(json, NeroProductDetail.class);
    }

    public String getDescription() {
        return description;
    }

    public String getFlag() {
        return flag;
    }

    public int getLoginCount() {
        return loginCount;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public int getVisible() {
        return visible;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /**
     * Writes the annotated keys, so the result can be read back with fromJson.
     */
    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
