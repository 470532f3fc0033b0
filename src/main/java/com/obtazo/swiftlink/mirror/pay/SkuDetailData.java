/*
 * Serializable listing details for one Product. Serializing fails if productDetails holds an
 * object that is not serializable.
 */
package com.obtazo.swiftlink.mirror.pay;

import java.io.Serializable;

public class SkuDetailData implements Serializable {

    public Product product;
    public String productName;
    public String productDesc;
    public String productType;
    public String currency;
    public String price;
    public String originalPrice;
    public Object productDetails;
    public boolean hasBought;

    public String skuDetailsJson;
}
