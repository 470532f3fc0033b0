/*
 * Describes one past purchase order decoded by Gson, with most fields kept as strings. Lists built
 * by fromJson can be sorted directly through compareTo. getTitle turns the integer type into a
 * localized display string using the application's resources.
 */
package com.obtazo.swiftlink.mirror.Account.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.math.BigInteger;
import java.util.List;

/**
 * Orders sort by numeric Id, largest first.
 */
public class HistoryOrder implements Comparable<HistoryOrder> {
    /**
     * Id must hold a base-10 integer for compareTo to work. Because it is compared as a
     * BigInteger, values of any length order correctly.
     */
    @SerializedName("Id")
    private String Id;
    @SerializedName("NotifyTime")
    private String NotifyTime;
    @SerializedName("OutTradeNo")
    private String OutTradeNo;
    @SerializedName("TotalAmount")
    private String TotalAmount;
    @SerializedName("Subject")
    private String Subject;
    @SerializedName("Body")
    private String Body;
    @SerializedName("ExpiredTime")
    private String ExpiredTime;
    @SerializedName("OrderStatus")
    private String OrderStatus;
    /**
     * Type is the only numeric field, and getTitle picks its label from this value.
     */
    @SerializedName("Type")
    private int Type;

    public HistoryOrder(String id, String notifyTime, String outTradeNo, String totalAmount, String subject, String body, String expiredTime, String orderStatus, int type) {
        Id = id;
        NotifyTime = notifyTime;
        OutTradeNo = outTradeNo;
        TotalAmount = totalAmount;
        Subject = subject;
        Body = body;
        ExpiredTime = expiredTime;
        OrderStatus = orderStatus;
        Type = type;
    }

    /**
     * Expects a JSON array of order objects and returns them unsorted, so the list must be sorted
     * to apply the Id ordering.
     */
    public static List<HistoryOrder> fromJson(String json) {
        return JsonUtil.fromJsonList(json, HistoryOrder.class);
    }

    public String getBody() {
        return Body;
    }

    public String getExpiredTime() {
        return ExpiredTime;
    }

    public String getId() {
        return Id;
    }

    public String getNotifyTime() {
        return NotifyTime;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public String getOutTradeNo() {
        return OutTradeNo;
    }

    public String getSubject() {
        return Subject;
    }

    /**
     * Types 1 to 4 each pick their own string resource, and any other value, including 0, falls
     * through to the default label. This reads the singleton's resources, so the application must
     * be running.
     */
    public String getTitle(){
        switch (getType()){
            case 1:
                return MirrorApplication.getInstance().getResources().getString(2131887170);
            case 2:
                return MirrorApplication.getInstance().getResources().getString(2131886675);
            case 3:
                return MirrorApplication.getInstance().getResources().getString(2131887184);
            case 4:
                return MirrorApplication.getInstance().getResources().getString(2131886561);
            default:
                return MirrorApplication.getInstance().getResources().getString(2131887145);
        }
    }

    public String getTotalAmount() {
        return TotalAmount;
    }

    public int getType() {
        return Type;
    }

    public void setBody(String body) {
        Body = body;
    }

    public void setExpiredTime(String expiredTime) {
        ExpiredTime = expiredTime;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setNotifyTime(String notifyTime) {
        NotifyTime = notifyTime;
    }

    public void setOrderStatus(String orderStatus) {
        OrderStatus = orderStatus;
    }

    public void setOutTradeNo(String outTradeNo) {
        OutTradeNo = outTradeNo;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public void setTotalAmount(String totalAmount) {
        TotalAmount = totalAmount;
    }

    public void setType(int type) {
        Type = type;
    }

    /**
     * Compares the other order's Id against this one, which reverses the natural order. For Ids
     * "5" and "12" the order with 12 comes first, whereas a plain string comparison would put "5"
     * first. A null Id throws NullPointerException, and a non-numeric one throws
     * NumberFormatException from the BigInteger constructor.
     */
    @Override
    public int compareTo(HistoryOrder o) {
        return new BigInteger(o.getId()).compareTo(new BigInteger(this.getId()));
    }
}
