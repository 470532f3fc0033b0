/*
 * Creates the payment back end; every call returns a new AlipayPaymentImpl.
 */
package com.obtazo.swiftlink.mirror.pay;

import android.content.Context;

public class PaymentFactory {

    public static Payment createPayment(Context context){
        return new AlipayPaymentImpl(context);
    }
}
