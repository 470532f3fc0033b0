package com.obtazo.reward;

import com.obtazo.reward.entity.RewardItem;

/***
 *  货币奖励的回调接口
 */
public interface OnCurrencyResponseListener {

    /**
     *  发放货币操作的回调
     * @param error 为true表示失败
     * @param currency 发放的货币数量
     * @param currencyName 货币名称，失败时为错误信息
     * @param balance 当前的货币余额
     */
    void onAwardCurrencyResponse(boolean error, int currency, String currencyName, int balance);

    /**
     *  消耗货币之后的回调
     * @param error 为true表示失败
     * @param balance 剩余的货币数量
     * @param rewardItem 消耗的货币种类
     */
    void onSpendCurrencyResponse(boolean error, int balance, RewardItem rewardItem);

    /**
     *  获取货币回调
     * @param error 为true表示失败
     * @param currencyName 货币名称，失败时为错误信息
     * @param balance 剩余的货币数量
     */
    void onGetCurrencyBalanceResponse(boolean error, String currencyName, int balance);
}
