package app.payment;

import com.obtazo.swiftlink.mirror.pay.PaymentResult;

/**
 * 支付操作的结果回调接口，用于接收支付结果通知。
 */
interface ResultCallback {

    /**
     * 支付结果回调方法。
     * <p>
     * 当支付操作完成时，该方法会被调用，携带支付操作的结果状态和相关数据。
     * </p>
     *
     * @param paymentResult 支付操作的结果枚举值
     * @param data 支付结果相关的数据
     */
    void onResult(PaymentResult paymentResult, Object data);
}
