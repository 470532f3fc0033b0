/*
 * Converts between durations in milliseconds and clock-style strings, and formats dates and the
 * current time for display.
 */
package com.obtazo.swiftlink.mirror.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {

    /**
     * 描述：将"时：分：秒"格式的时间转换为毫秒.
     *
     * @param timeString HH:mm:ss.SSS格式的时间
     * @return 毫秒
     */
    public static long durationToMillis(String timeString) {
        long millis = 0;
        if (timeString != null && !timeString.isEmpty()) {
            try {
//                01:14:51.25;
                if (timeString.lastIndexOf(".") != -1) {
                    // The part after the last dot is dropped rather than added, so "01:14:51.25"
                    // yields 3600 + 14*60 + 51 = 4491 seconds, returned as 4491000 ms.
                    timeString = timeString.substring(0, timeString.lastIndexOf("."));
                }
                String[] timeSplit = timeString.split(":");
                // Three parts mean hours:minutes:seconds and two mean minutes:seconds (e.g.
                // "05:30" gives 330000); any other count leaves the total at 0.
                if (timeSplit.length == 3) {
                    millis = Long.parseLong(timeSplit[0]) * 60 * 60;
                    millis += Long.parseLong(timeSplit[1]) * 60;
                    millis += Long.parseLong(timeSplit[2]);
                } else if (timeSplit.length == 2) {
                    millis = Long.parseLong(timeSplit[0]) * 60;
                    millis += Long.parseLong(timeSplit[1]);
                }
                millis *= 1000;
            } catch (Exception e) {
                Log.e("durationToLong : ", e.toString());
                // A part that is not a number gives 0 instead of an exception.
                millis = 0;
            }
        }
        return millis;
    }


    /**
     * 描述：将毫秒转换为"时：分：秒"格式的时间.
     *
     * @param millisecond 毫秒
     * @return "HH:mm:ss"格式的时间
     */
    public static String millisToDurationString(long millisecond) {
        String INVALID_TIME = "00:00:00";
        try {
            if (millisecond < 0) {
                return INVALID_TIME;
            }
            int second = (int) (millisecond / 1000);
            int totalMinutes = second / 60;
            int hour = 0;
            int minute = 0;
            int sec = 0;
            // Example: 3725000 ms is 3725 s and 62 minutes, so this goes to the else branch and
            // gives "01:02:05"; hours are not capped at 24.
            if (totalMinutes <= 59) {
                sec = second % 60;
                minute = totalMinutes;
            } else {
                sec = second % 60;
                hour = totalMinutes / 60;
                minute = totalMinutes % 60;
            }
            return String.format("%02d:%02d:%02d", hour, minute, sec);
        } catch (Exception e) {
            Log.e("durationToString : ", e.toString());
        }
        return INVALID_TIME;
    }

    public static String formatDate(long milliSeconds, String pattern) {
        // Uses the default locale and a new formatter on each call, so the result follows the
        // device language.
        return new SimpleDateFormat(pattern).format(milliSeconds);
    }

    public static String formatDateWithLocale(long milliSeconds, String pattern, Locale locale) {
        return new SimpleDateFormat(pattern, locale).format(milliSeconds);
    }

    public static String currentDateTime() {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1. Only the minute gets a leading zero; hour,
        // month and day are printed unpadded.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        String dateIndicator = year + "/" + month + "/" + day + "  " + hour + ":" + minute;
        if (minute < 10) {
            dateIndicator = year + "/" + month + "/" + day + "  " + hour + ":0" + minute;
        }
        return dateIndicator;
    }

    public static String formatDuration(long millisecond) {
        long hour = 0, minute = 0, sec = 0;
        // Zero and negative inputs print "00:00:00", while 1 to 999 ms round up to "00:00:01", so
        // a short positive duration never shows as zero.
        if (millisecond > 0) {
            long second = millisecond / 1000;
            if (second > 0) {
                hour = second / 60 / 60;
                second = second - hour * 60 * 60;
                minute = second / 60;
                sec = second % 60;
            } else {
                hour = 0;
                minute = 0;
                sec = 1;
            }
        }
        return String.format("%1$02d:%2$02d:%3$02d", hour, minute, sec);
    }

}
