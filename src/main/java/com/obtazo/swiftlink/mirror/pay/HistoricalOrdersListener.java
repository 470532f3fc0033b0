/*
 * Callback that reports whether the order history was fetched, along with three purchase flags.
 */
package com.obtazo.swiftlink.mirror.pay;

public interface HistoricalOrdersListener {
    void onHistoricalOrdersGot(boolean gotSucces, boolean hasData, boolean spOfferPurchased, boolean hasThreeDayFreeTrialPurchased);
}
