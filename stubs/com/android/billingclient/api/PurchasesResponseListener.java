/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 */
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> purchases);
}
