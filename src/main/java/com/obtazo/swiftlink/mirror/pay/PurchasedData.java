/*
 * Plain mutable record of one purchase: its Product, time, state codes, token and raw JSON, all
 * public fields with no behaviour.
 */
package com.obtazo.swiftlink.mirror.pay;

public class PurchasedData {

    public Product product;
    public long purchaseTime; //purchase transaction time
    public int purchaseState;
    public String purchaseToken;
    public int subscriptionState;
    public String subscriptionEndTime;
    public boolean isFreeTrail;
    public int sandbox;
    public String RawJsonStr;
}
