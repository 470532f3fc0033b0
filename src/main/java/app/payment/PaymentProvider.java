package app.payment;

import android.app.Activity;
import android.content.Intent;

import com.obtazo.swiftlink.mirror.pay.PaymentServiceAvailability;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;

/**
 * 支付提供商接口，定义了支付操作的核心方法。
 * <p>
 * 该接口提供了支付相关的基本操作，包括初始化支付渠道、发起支付、查询历史购买记录和查询用户状态等功能。
 * </p>
 */
public interface PaymentProvider {

    /**
     * 设置是否启用日志记录功能。
     *
     * @param enabled 是否启用日志记录功能
     */
    void setLoggingEnabled(boolean enabled);

    /**
     * 检查支付渠道的可用性。
     *
     * @param activity 支付操作的上下文
     * @return 返回支付渠道的可用性状态
     */
    PaymentServiceAvailability checkAvailability(Activity activity);

    /**
     * 初始化支付渠道。
     *
     * @param activity Activity 实例，用于初始化支付渠道
     */
    void initialize(Activity activity);

    /**
     * 处理支付操作的结果。
     *
     * @param activity    支付操作的上下文
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        包含支付结果信息的 Intent 对象
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * 设置是否自动连接支付渠道。
     *
     * @param enabled 是否自动连接支付渠道
     */
    void setAutoConnect(boolean enabled);

    /**
     * 发起支付请求。
     *
     * @param activity    支付操作的上下文
     * @param detail    商品信息
     * @param accountId 用户账户ID
     */
    void purchase(Activity activity, SkuDetailData detail, String accountId);

    /**
     * 恢复购买记录。
     *
     * @param activity 支付操作的上下文
     */
    void restore(Activity activity);

    /**
     * 查询历史购买记录。
     *
     * @param activity         支付操作的上下文
     * @param callback         查询结果的回调
     */
    void queryHistory(Activity activity, ProductQueryCallback callback);

    /**
     * 检查用户状态。
     *
     * @param activity              支付操作的上下文
     * @param statusCallback              用户状态查询结果的回调
     * @param purchaseQueryCallback      产品信息查询结果的回调
     */
    void checkUserStatus(Activity activity, StatusCallback statusCallback, ProductQueryCallback purchaseQueryCallback);

    /**
     * 判断系统是否已准备好执行支付操作
     *
     * @return 是否准备好执行支付操作
     */

    boolean isReady();

    /**
     * 设置观察者。
     *
     * @param observer 观察者，用于处理支付操作的结果。
     */
    void setObserver(PaymentCallback observer);
}
