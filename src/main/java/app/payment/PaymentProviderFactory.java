package app.payment;

import android.content.Context;

/**
 * 支付提供商工厂类，用于获取 PaymentProvider 的实例。
 */
public class PaymentProviderFactory {

    /**
     * PaymentProvider 的单例实例
     */
    static HonorPaymentChannel instance;

    /**
     * 获取 PaymentProvider 的实例。
     * <p>
     * 如果实例尚未创建，则创建一个新的 HonorPaymentChannel 实例；
     * 否则，直接返回已创建的实例。
     * </p>
     *
     * @param context 上下文
     * @return 返回 PaymentProvider 的实例
     */
    public static PaymentProvider getInstance(Context context) {
        // The context from the first call is kept; contexts passed later are ignored.
        if (instance == null) {
            instance = new HonorPaymentChannel(context);
        }
        return instance;
    }
}
