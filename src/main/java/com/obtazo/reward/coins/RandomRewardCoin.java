/*
 * Turns a click number from 1 to 5 into a random coin amount; any other number yields 0.
 */
package com.obtazo.reward.coins;

import java.util.Random;

public class RandomRewardCoin implements IRewardCoin {
    public int calculate(int clickNumber) {
        int randomTimes = 0;
        switch (clickNumber) {
            case 1:
                randomTimes = getRandomValue(1, 3);
                break;
            case 2:
                randomTimes = getRandomValue(4, 5);
                break;
            case 3:
                randomTimes = getRandomValue(6, 8);
                break;
            case 4:
                randomTimes = getRandomValue(9, 12);
                break;
            case 5:
                randomTimes = getRandomValue(15, 20);
                break;
            default:
                return 0;
        }
        // nextInt excludes its bound, so the draw lies in min to max-1. After this subtraction
        // click 1 returns 0 or 1, and click 5 (15 to 19 drawn) returns 14 to 18.
        randomTimes -= 1;
        return randomTimes;
    }
    private int getRandomValue(int min, int max) {
        return new Random().nextInt(max - min) + min;
    }
}
