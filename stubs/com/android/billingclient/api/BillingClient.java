/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served): the members the
 * Google payment channel calls, under the names it calls them by. There is no store on this
 * machine: the client connects, the catalogue is empty, nothing is owned (unpaid) and a purchase
 * flow finds no item. Callbacks come on the main thread, as the library's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(OK, "")));
    }

    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(OK, "");
    }

    /** The store has no catalogue: every query answers an empty list. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        main.post(() -> l.onProductDetailsResponse(new BillingResult(OK, ""), new QueryProductDetailsResult(new ArrayList<>())));
    }

    /** Nothing is owned. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        main.post(() -> l.onQueryPurchasesResponse(new BillingResult(OK, ""), new ArrayList<>()));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(ITEM_UNAVAILABLE, "no store on this machine");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        main.post(() -> l.onAcknowledgePurchaseResponse(new BillingResult(ITEM_UNAVAILABLE, "no such purchase")));
    }

    public static class Builder {
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            // no purchase completes here, so there are no updates to hand it
            return this;
        }

        /** build() */
        public BillingClient a() {
            return new BillingClient();
        }
    }
}
