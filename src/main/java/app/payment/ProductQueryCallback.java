package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

/**
 * 产品查询回调接口，用于处理产品查询的结果。
 */
interface ProductQueryCallback {

    /**
     * 产品查询结果回调方法。
     * <p>
     * 当产品查询完成时，该方法会被调用，携带查询操作的结果状态和相关数据。
     * </p>
     *
     * @param paymentResult 支付操作的结果枚举值，表示查询是否成功或失败的具体原因
     * @param data 产品信息的数据，可能为空
     */
    void onResult(PaymentResult paymentResult, Object data);
}
