package app.payment;

/**
 * 用户状态回调接口。
 */
public interface StatusCallback {

    /**
     * 用户状态回调方法。
     *
     * @param isLogin 购买记录是否查询成功
     * @param isVip 是否存在购买记录
     * @param isSpecialOfferVip 是否购买过一年期特价VIP
     */
    void onStatus(boolean isLogin, boolean isVip, boolean isSpecialOfferVip);
}
