/*
 * Stand-in for the Tapjoy offer-wall SDK (not served): the members the reward screens call. It has no
 * offers and no videos; the virtual currency is a balance kept in memory, starting at 0.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

/**
 * connect reports success at once, and each currency call answers its listener synchronously on
 * the calling thread. The Tapjoy SDK instead reaches its servers and answers later.
 */
public class Tapjoy {
    static final String CURRENCY = "coins";
    private static int balance = 0;
    private static boolean debug;

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static void connect(Context context, String appId, Hashtable<String, Object> flags, TJConnectListener listener) {
        listener.onConnectSuccess();
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void setActivity(Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static synchronized void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
    }

    public static synchronized void awardCurrency(int amount, TJAwardCurrencyListener listener) {
        if (amount <= 0) {
            listener.onAwardCurrencyResponseFailure("amount must be positive");
            return;
        }
        balance += amount;
        listener.onAwardCurrencyResponse(CURRENCY, balance);
    }

    public static synchronized void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        if (amount <= 0 || amount > balance) {
            listener.onSpendCurrencyResponseFailure("not enough " + CURRENCY);
            return;
        }
        balance -= amount;
        listener.onSpendCurrencyResponse(CURRENCY, balance);
    }
}
