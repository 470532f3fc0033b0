package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.Product;

import java.util.ArrayList;

/**
 * PaymentProvider的观察者回调接口。
 */
interface PaymentCallback {

    /**
     * 购买记录加载后的观察者回调。
     * @param purchases 购买记录
     */
    void onProductsLoaded(ArrayList<PurchaseInfo> purchases);

    /**
     * 支付操作结果回调方法。
     * <p>
     * 当支付操作完成时，该方法会被调用，携带支付操作的结果状态。
     * </p>
     *
     * @param result 支付操作的结果枚举值，表示支付是否成功或失败的具体原因
     * @param product 对应的商品
     */
    void onPurchaseResult(PaymentResult result, Product product);
}
