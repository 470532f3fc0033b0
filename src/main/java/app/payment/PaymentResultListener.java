/*
 * Callback that receives each purchase outcome and product forwarded by PaymentManager.
 */
package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.Product;

public interface PaymentResultListener {
    void onPaymentResult(PaymentResult result, Product product);
}
