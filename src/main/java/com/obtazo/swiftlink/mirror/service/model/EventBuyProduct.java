/*
 * Analytics record for a purchase: SKU name and id, price, currency, the page it happened on and
 * the channel, all supplied through the constructor. Setters can overwrite any field before
 * toJson. Unlike the other event classes, it does not implement Serializable.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

public class EventBuyProduct {
    @SerializedName("sku")
    private String sku;
    @SerializedName("sku_id")
    private String skuId;
    /**
     * Price and currency are strings, so whatever text the caller passes, such as "4.99", is sent
     * unchanged with no numeric check.
     */
    @SerializedName("price")
    private String price;
    @SerializedName("currency")
    private String currency;
    @SerializedName("page")
    private String page;
    @SerializedName("channel")
    private String channel;

    public String getChannel() {
        return channel;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPage() {
        return page;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    /**
     * Arguments are stored without validation.
     */
    public EventBuyProduct(String sku, String skuId, String price, String currency, String page, String channel) {
        this.sku = sku;
        this.skuId = skuId;
        this.price = price;
        this.currency = currency;
        this.page = page;
        this.channel = channel;
    }
}
