/*
 * Holds six purchase-related strings passed straight through the constructor and serializes them
 * with JsonUtils under the sku, sku_id, price, currency, page and channel keys.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.util.JsonUtils;

public class ProductInfo2 {

    @SerializedName("sku")
    private String sku;

    @SerializedName("sku_id")
    private String skuId;

    @SerializedName("price")
    private String price;

    @SerializedName("currency")
    private String currency;

    @SerializedName("page")
    private String page;

    @SerializedName("channel")
    private String channel;

    public ProductInfo2(String sku, String skuId, String price, String currency, String page, String channel) {
        this.sku = sku;
        this.skuId = skuId;
        // price stays a string, so its format is whatever the caller passes in.
        this.price = price;
        this.currency = currency;
        this.page = page;
        this.channel = channel;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
