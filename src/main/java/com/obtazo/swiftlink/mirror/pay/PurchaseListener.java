/*
 * Callback that receives a PaymentResult together with the Product it concerns.
 */
package com.obtazo.swiftlink.mirror.pay;

public interface PurchaseListener {

    void onProductPurchased(PaymentResult result, Product product);
}
