/*
 * General callback that carries a payment result and an untyped data object, which callers cast.
 */
package com.obtazo.swiftlink.mirror.pay;

public interface PaymentActionListener {
    void onPaymentActionResult(PaymentResult result, Object tag);
}
