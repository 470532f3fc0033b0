/*
 * Stand-in for the Tapjoy offer-wall SDK (not served): the members the reward screens call. It has no
 * offers and no videos; the virtual currency is a balance kept in memory, starting at 0.
 */
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
