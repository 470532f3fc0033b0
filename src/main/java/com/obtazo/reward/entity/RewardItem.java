/*
 * A reward option that costs some coins and grants a duration, made of an amount and a unit. It
 * formats that duration for display, turns it into an end timestamp from a given start, and
 * reports whether a separately set coin balance covers the cost.
 */
package com.obtazo.reward.entity;

import java.util.Calendar;

public class RewardItem {

    /**
     * coins is the cost; time is counted in timeType units, while timeUnit is only the label
     * printed after it.
     */
    private int coins, time;
    private String timeUnit;

    private RewardType rewardType;
    private TimeType timeType;
    private int rewardButtonTextResId = 0;
    private int rewardButtonDrawableLeftResId = 0;
    /**
     * Balance compared against coins by getEnable; it stays 0 until setCurrentCoin is called, so a
     * new item with a positive cost reads as disabled.
     */
    private int currentCoin = 0;

    public RewardItem(int coins, int time, String timeUnit, TimeType timeType, RewardType rewardType, int rewardButtonTextResId, int rewardButtonDrawableLeftResId) {
        this.coins = coins;
        this.time = time;
        this.timeUnit = timeUnit;
        this.rewardType = rewardType;
        this.timeType = timeType;
        this.rewardButtonTextResId = rewardButtonTextResId;
        this.rewardButtonDrawableLeftResId = rewardButtonDrawableLeftResId;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getTime() {
        return time;
    }

    /**
     * Adds time in timeType units to startTime with calendar arithmetic, so months and years
     * follow real calendar lengths; for example Jan 31 plus one month lands on the last day of
     * February, not a fixed 30 days later.
     */
    public long getTimeInMillis(long startTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);

        switch (timeType){
            case minutes:
                calendar.add(Calendar.MINUTE, time);
                break;
            case day:
                calendar.add(Calendar.DAY_OF_MONTH, time);
                break;
            case month:
                calendar.add(Calendar.MONTH, time);
                break;
            case year:
                calendar.add(Calendar.YEAR, time);
                break;
            default:
                return 0L;
        }

        return calendar.getTimeInMillis();
    }

    public String getTimeString() {
        return time + " " + timeUnit;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public RewardType getRewardType() {
        return rewardType;
    }

    public void setRewardType(RewardType rewardType) {
        this.rewardType = rewardType;
    }

    public int getRewardButtonTextResId() {
        return rewardButtonTextResId;
    }

    public void setRewardButtonTextResId(int rewardButtonTextResId) {
        this.rewardButtonTextResId = rewardButtonTextResId;
    }

    public int getRewardButtonDrawableLeftResId() {
        return rewardButtonDrawableLeftResId;
    }

    public void setRewardButtonDrawableLeftResId(int rewardButtonDrawableLeftResId) {
        this.rewardButtonDrawableLeftResId = rewardButtonDrawableLeftResId;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    public int getCurrentCoin() {
        return currentCoin;
    }

    public void setCurrentCoin(int currentCoin) {
        this.currentCoin = currentCoin;
    }

    /**
     * True once the balance reaches the cost: cost 60 with balance 60 is enabled, with balance 59
     * it is not.
     */
    public boolean getEnable(){
        return this.coins <= currentCoin;
    }
}
