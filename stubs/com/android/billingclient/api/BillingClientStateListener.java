/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
