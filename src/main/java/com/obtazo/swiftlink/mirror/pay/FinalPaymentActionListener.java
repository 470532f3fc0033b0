/*
 * Callback that carries a payment result and an untyped tag object.
 */
package com.obtazo.swiftlink.mirror.pay;

interface FinalPaymentActionListener {
    void onPaymentActionResult(PaymentResult result, Object tag);
}
