/*
 * Holds a raw setting value received from the device and maps it to a duration or a play-mode
 * number.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public class GetSettingInfo {

    private String result;

    /**
     * Matches only "2000", "3000" and "60000", ignoring case, giving 2, 3 or 60; null or any other
     * value, such as "5000", yields the default 2.
     */
    public int getDuration() {
        int duration = 2 ;
        if (result!=null && result.equalsIgnoreCase("2000")) {
            duration =  2 ;
        }

        if (result!=null && result.equalsIgnoreCase("3000")) {
            duration =  3 ;
        }

        if (result!=null && result.equalsIgnoreCase("60000")) {
            duration =  60 ;
        }
        return duration;
    }

    /**
     * Ascending, Descending and Random, in any case, give 0, 1 and 2; null or any other text falls
     * back to 0, the same as Ascending.
     */
    public int getPlayMode() {
        int mode = 0;

        if (result!=null && result.equalsIgnoreCase("Ascending")) {
            mode =  0 ;
        }

        if (result!=null && result.equalsIgnoreCase("Descending")) {
            mode =  1 ;
        }

        if (result!=null && result.equalsIgnoreCase("Random")) {
            mode =  2 ;
        }

        return mode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
