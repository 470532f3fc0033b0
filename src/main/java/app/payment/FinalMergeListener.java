package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.util.List;

/**
 * 最终合并监听器，实现 ProductQueryCallback 接口，用于合并并处理最终的购买信息。
 */
class FinalMergeListener implements ProductQueryCallback {

    /**
     * 合并监听器实例，用于存储和合并之前查询的购买信息。
     */
    final MergeListener mergeListener;

    /**
     * 自定义构造方法，初始化合并监听器。
     *
     * @param listener 合并监听器
     */
    FinalMergeListener(MergeListener listener) {
        this.mergeListener = listener;
    }

    /**
     * 实现 ProductQueryCallback 接口的 onResult 方法。
     * 将传入的 data 合并到 mergeListener 的 purchases 中，并调用 restoreListener 的回调进行结果处理。
     *
     * @param paymentResult 支付操作的结果状态
     * @param data          包含产品信息的对象，可能为空
     */
    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        // The merged list is reported even on failure or null data, carrying the type 2 query's
        // result status.
        if (data != null) {
            // 将传入的 data 合并到 mergeListener 的 purchases 中
            mergeListener.purchases.addAll((List) data);
        }
        // 调用 restoreListener 的回调进行结果处理
        mergeListener.restoreListener.callback.onResult(paymentResult, mergeListener.purchases);
    }
}
