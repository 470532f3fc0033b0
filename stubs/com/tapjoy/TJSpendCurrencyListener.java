/*
 * Stand-in for the Tapjoy offer-wall SDK (not served): the members the reward screens call. It has no
 * offers and no videos; the virtual currency is a balance kept in memory, starting at 0.
 */
package com.tapjoy;

public interface TJSpendCurrencyListener {
    void onSpendCurrencyResponse(String currencyName, int balance);

    void onSpendCurrencyResponseFailure(String error);
}
