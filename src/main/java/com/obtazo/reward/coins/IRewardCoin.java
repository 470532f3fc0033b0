/*
 * Contract for mapping a click number to a coin amount.
 */
package com.obtazo.reward.coins;

public interface IRewardCoin {
    int calculate(int i);
}
