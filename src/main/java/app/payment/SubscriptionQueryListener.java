package app.payment;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.util.List;

/**
 * 订阅查询监听器类，合并查询结果后继续查询类型 2 的商品。
 */
class SubscriptionQueryListener implements ProductQueryCallback {


    final HonorPaymentChannel channel;
    final List purchases;
    final Activity activity;
    final boolean flag;
    final ProductQueryCallback callback;

    /**
     * 自定义构造方法，初始化订阅查询监听器。
     *
     * @param connector       连接器，用于与支付服务进行交互。
     * @param skuDetails      商品详情列表，用于存储查询到的商品信息。
     * @param activity        支付操作的上下文。
     * @param flag            传给下一次查询的标志位。
     * @param productQueryCallback 产品查询回调，用于处理查询结果。
     */
    SubscriptionQueryListener(HonorPaymentChannel connector, List skuDetails, Activity activity, boolean flag, ProductQueryCallback productQueryCallback) {
        this.channel = connector;
        this.purchases = skuDetails;
        this.activity = activity;
        this.flag = flag;
        this.callback = productQueryCallback;
    }


    /**
     * 实现 ProductQueryCallback 的 onResult 方法，处理查询结果。
     *
     * @param paymentResult 支付操作的结果状态。
     * @param data          包含商品信息的对象，可能为空。
     */
    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        // The incoming status is ignored; data is merged even after a failure.
        if (data != null) {
            purchases.addAll((List) data);
        }
        // Blocks the calling thread 100 ms before the type 2 refresh; an interrupt becomes a
        // RuntimeException.
        try {
            // 暂停当前线程 100 毫秒。
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // 捕获中断异常并抛出运行时异常。
            throw new RuntimeException(e);
        }
        // flag is passed through unchanged, and SubscriptionAccumulator adds type 2 results to the
        // same list.
        this.channel.refreshSubscriptionOrAppPurchase(2, activity, flag, new SubscriptionAccumulator(this));
    }

}
