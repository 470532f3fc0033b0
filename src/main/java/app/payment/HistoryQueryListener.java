package app.payment;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

/**
 * 购买记录查询监听器类
 * <p>
 * 延迟后查询类型 2 的购买记录，再筛选有效订单并通知调用者。
 */
class HistoryQueryListener implements ResultCallback {
    /**
     * 支付操作的渠道实例，用于与支付渠道进行交互
     */
    final HonorPaymentChannel channel;

    /**
     * Activity实例，支付操作的上下文
     */
    final Activity activity;

    /**
     * 查询成功标志数组，两个元素均为 true 时表示购买记录加载成功
     */
    final boolean[] flags;

    /**
     * 有效历史订单的回调
     */
    final ProductQueryCallback callback;

    /**
     * 用户状态回调
     */
    final StatusCallback statusCallback;

    /**
     * 自定义构造方法
     *
     * @param channel          支付渠道实例
     * @param activity         支付操作的上下文
     * @param flags            查询成功标志数组
     * @param callback         有效历史订单的回调
     * @param statusCallback   用户状态回调
     */
    HistoryQueryListener(HonorPaymentChannel channel, Activity activity,
                         boolean[] flags, ProductQueryCallback callback,
                         StatusCallback statusCallback) {
        this.channel = channel;
        this.activity = activity;
        this.flags = flags;
        this.callback = callback;
        this.statusCallback = statusCallback;
    }

    /**
     * 实现 ResultCallback 的 onResult 方法，发起下一段购买记录查询
     *
     * @param paymentResult 支付操作的结果状态
     * @param data         包含支付结果相关数据的对象
     */
    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        // paymentResult and data are ignored. The type 2 history query always starts after a 100
        // ms block of the calling thread.
        try {
            // 延迟100毫秒
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // HistoryAccumulator gathers records into channel.purchasedRecords, and ValidityChecker
        // then evaluates them.
        this.channel.getHistory(2, activity, 
                new HistoryAccumulator(this), new ValidityChecker(this), null);
    }
}
