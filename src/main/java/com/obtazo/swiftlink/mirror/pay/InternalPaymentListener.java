/*
 * Receives each purchase result with its product, and updated purchased-item lists, which can be
 * null.
 */
package com.obtazo.swiftlink.mirror.pay;

import java.util.ArrayList;

interface InternalPaymentListener {
    void onPurchaseProductFinished(PaymentResult result, Product product);

    void onPurchasedInfoUpdated(ArrayList<PurchasedData> purchasedInfo);
}
