/*
 * Page callback for the type-2 history query that HistoryQueryListener starts. On success it
 * appends the page to the channel's purchasedRecords and sets the second success flag, which
 * ValidityChecker reads later.
 */
package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;
import com.obtazo.swiftlink.mirror.pay.Product;

import java.util.List;

/**
 * 累加器类，实现 ProductQueryCallback 接口，用于累加历史记录
 */
class HistoryAccumulator implements ProductQueryCallback {
    /**
     * HistoryQueryListener 实例，用于访问其成员变量
     */
    final HistoryQueryListener historyQuery;

    /**
     * 自定义构造方法，初始化历史查询监听器
     *
     * @param historyQuery 历史查询监听器
     */
    HistoryAccumulator(HistoryQueryListener historyQuery) {
        this.historyQuery = historyQuery;
    }

    /**
     * 实现 ProductQueryCallback 的 onResult 方法，处理查询结果
     *
     * @param paymentResult 支付操作的结果状态
     * @param data          包含查询结果的对象，可能为空
     */
    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        // A failed page adds nothing and leaves flags[1] false, so the later loadSuccess is false.
        if (paymentResult == PaymentResult.Successful) {
            if (data != null) {
                historyQuery.channel.purchasedRecords.addAll((List) data);
            }
            historyQuery.flags[1] = true;
        }
        // Scans every accumulated record, not just this page, and also runs on failure; loaded is
        // only ever set to true here and never cleared.
        for (PurchaseInfo item : historyQuery.channel.purchasedRecords) {
            // 是否购买过一年期特价VIP
            if (item.product.equals(Product.VIPOneYearSpecialOffer)) {
                historyQuery.channel.loaded = true;
            }
        }
    }
}
