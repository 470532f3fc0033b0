/*
 * Runs after the type-2 history query finishes. It filters the channel's purchasedRecords into
 * valid orders, reports them through the history callback, and then always reports user status.
 * Unacknowledged records with quantity 1 count as valid at once; other records are valid only if
 * the time text before '+' in their signature field is not earlier than now. Status combines both
 * load flags, whether any record exists at all, and the special-offer flag set by
 * HistoryAccumulator.
 */
package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 校验工具类，实现ResultCallback接口，用于筛选有效的历史订单并汇总用户状态
 */
class ValidityChecker implements ResultCallback {
    /**
     * HistoryQueryListener实例，用于访问其成员变量
     */
    final HistoryQueryListener historyQuery;

    /**
     * 自定义构造方法，初始化历史查询监听器
     *
     * @param historyQuery 历史查询监听器
     */
    ValidityChecker(HistoryQueryListener historyQuery) {
        this.historyQuery = historyQuery;
    }

    /**
     * 实现 ResultCallback 的 onResult 方法，处理查询结果
     *
     * @param paymentResult 支付操作的结果状态
     * @param data          包含查询结果的对象，可能为空
     */
    @Override
    public void onResult(PaymentResult paymentResult, Object data) {
        boolean hasValidSubscription = false;
        boolean hasVipData = false;
        // loadSuccess is true only when both shared flags were set.
        boolean loadSuccess = historyQuery.flags[0] && historyQuery.flags[1];
        List setVip = new ArrayList();
        String startTime;
        for (PurchaseInfo item : historyQuery.channel.purchasedRecords) {
            // Records whose acknowledged value equals 1 are skipped entirely.
            if (item.acknowledged != 1) {
                if (item.quantity == 1) {
                    historyQuery.channel.logger.info("valid history order:" + item.product.getProductId()
                            + " purchaseState:" + item.purchaseState
                            + " purchaseTime:" + item.purchaseTime
                            + " subscriptionState:" + item.quantity);
                    setVip.add(item);
                } else if (item.signature != null && !item.signature.isEmpty()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    
                    Date startDate = null;

                    try {
                        // Takes the text before the first '+' and parses it as yyyy-MM-dd
                        // HH:mm:ss. A parse failure leaves startDate null, and the record is
                        // dropped without a log line.
                        startTime = item.signature.substring(0, item.signature.indexOf("+"));
                        startDate = dateFormat.parse(startTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Date endDate = new Date();

                    if (startDate != null) {
                        // verify subscription expire date valid
                        if (startDate.before(endDate)) {
                            historyQuery.channel.logger.info("expired history order:" + item.signature + " " + item.product);
                        } else {
                            historyQuery.channel.logger.info("valid history order:" + item.product.getProductId()  + " subscriptionState:" + item.quantity);
                            setVip.add(item);
                        }
                    }
                } else {
                    historyQuery.channel.logger.info("not valid end datetime " + item.product);
                }
            }
        }
        // 有效的历史订单
        if (setVip.size() > 0) {
            historyQuery.channel.logger.info("valid history order, recall listener again!");
            historyQuery.callback.onResult(paymentResult, setVip);
        } else {
            historyQuery.channel.logger.info("no valid history order");
        }

        // hasValidSubscription follows whether any record exists, valid or expired.
        hasVipData = historyQuery.channel.purchasedRecords.size() > 0;
        // 存在购买记录
        if (hasVipData) {
            hasValidSubscription = true;
        }
        historyQuery.statusCallback.onStatus(loadSuccess, hasValidSubscription, historyQuery.channel.loaded);
    }
}
