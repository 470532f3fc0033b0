package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.util.List;

/**
 * 合并监听器，实现 ProductQueryCallback 接口，用于处理产品查询的结果，并合并数据。
 */
class MergeListener implements ProductQueryCallback {

    /**
     * 恢复监听器实例，用于最终处理合并后的数据。
     */
    final RestoreListener restoreListener;
    
    /**
     * 用于存储购买信息的列表。
     */
    final List purchases;

    /**
     * 自定义构造方法，初始化恢复监听器和购买信息列表。
     *
     * @param listener 恢复监听器
     * @param skuDetails 初始购买信息列表
     */
    MergeListener(RestoreListener listener, List skuDetails) {
        this.restoreListener = listener;
        this.purchases = skuDetails;
    }

    /**
     * 实现 ProductQueryCallback 接口的 onResult 方法。
     * 将传入的 data 合并到 purchases 中，并启动新的查询任务获取更多产品信息，
     * 最终由 FinalMergeListener 处理最终结果。
     *
     * @param paymentResult 支付操作的结果状态
     * @param data          包含产品信息的对象，可能为空
     */
    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        // Type 1 results are kept even if that query failed, and the type 2 query runs regardless.
        if (data != null) {
            // 将传入的 data 合并到 purchases 中
            purchases.addAll((List) data);
        }
        // Blocks the calling thread 100 ms before the second query; an interrupt becomes a
        // RuntimeException on that thread.
        try {
            // 暂停当前线程 100 毫秒
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            // 捕获中断异常并抛出运行时异常
            throw new RuntimeException(e);
        }
        // 启动新的查询任务获取更多产品信息，由 FinalMergeListener 处理结果
        restoreListener.connector.getSkuInformation(2, restoreListener.activity, new FinalMergeListener(this));
    }
}
