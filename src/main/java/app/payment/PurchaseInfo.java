/*
 * Plain data holder for one active purchase passed to PaymentManager.onProductsLoaded, where its
 * product field decides ad removal.
 */
package app.payment;

import com.obtazo.swiftlink.mirror.pay.Product;

public class PurchaseInfo {
    public long purchaseTime;
    public int purchaseState;
    public int quantity;
    public String orderId;
    public Product product;
    public int acknowledged;
    public String signature;

    public String purchaseToken;

    public PurchaseInfo() {
    }
}
