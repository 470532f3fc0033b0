/*
 * Kinds of reward option; RewardItemView forwards button taps only for redeem items.
 */
package com.obtazo.reward.entity;

public enum RewardType {
    redeem,
    purchase
}
