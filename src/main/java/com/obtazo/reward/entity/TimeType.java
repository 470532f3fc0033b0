/*
 * Units that RewardItem.getTimeInMillis uses to add a duration to a start time.
 */
package com.obtazo.reward.entity;

public enum TimeType {
    minutes,
    day,
    month,
    year
}
