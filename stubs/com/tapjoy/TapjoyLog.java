/*
 * Stand-in for the Tapjoy offer-wall SDK (not served): the members the reward screens call. It has no
 * offers and no videos; the virtual currency is a balance kept in memory, starting at 0.
 */
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
