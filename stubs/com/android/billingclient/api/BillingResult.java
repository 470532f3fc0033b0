/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, not served; see BillingClient).
 * A response code and its debug message.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int code;
    private final String message;

    BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** getDebugMessage() */
    public String a() {
        return message;
    }

    /** getResponseCode() */
    public int c() {
        return code;
    }
}
