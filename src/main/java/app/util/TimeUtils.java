/*
 * Converts between clock-style duration text, millisecond counts and formatted dates.
 * durationToLong parses "H:M:S" or "M:S" text into milliseconds, and durationToString and
 * formatElapsed render milliseconds as zero-padded "HH:MM:SS". durationToLong and durationToString
 * log failures and return 0 or "00:00:00" instead of throwing. The two date helpers wrap
 * SimpleDateFormat with English or a caller-chosen locale.
 */
package app.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class TimeUtils {
    public static long durationToLong(String duration) {
        long totalSeconds = 0;
        try {
            if (duration == null || duration.isEmpty()) {
                return totalSeconds;
            } else {
                // Anything after the last dot is dropped, so "01:02:03.5" parses as 3723 seconds.
                if (duration.lastIndexOf(".")!=-1){
                    duration = duration.substring(0,duration.lastIndexOf("."));
                }
                String[] fields = duration.split(":");
                long fieldCount = fields.length;
                // Only three or two fields are read; a single field such as "45" leaves the total
                // at 0.
                if (fieldCount == 3) {
                    totalSeconds += Long.parseLong(fields[0]) * 3600;
                    totalSeconds += Long.parseLong(fields[1]) * 60;
                    totalSeconds += Long.parseLong(fields[2]);
                } else {
                    if (fields.length == 2) {
                        totalSeconds += Long.parseLong(fields[0]) * 60;
                        totalSeconds += Long.parseLong(fields[1]);
                    }
                }

                // Seconds become milliseconds here, so "02:30" returns 150000.
                return totalSeconds * 1000;
            }

        } catch (Exception e) {
            // A non-numeric field throws NumberFormatException, which lands here and makes the
            // method return 0.
            Log.e("durationToLong : ", e.toString());
        }
        return 0;
    }

    public static String durationToString(long millis) {
        try {
            if (millis < 0) {
                return "00:00:00";
            }
            // Integer division drops any sub-second remainder.
            int totalSeconds = (int) (millis / 1000);

            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            // Hours appear only from 60 minutes up: 3725000 ms is 3725 s, so 62 minutes, which
            // gives "01:02:05".
            if (minutes > 59) {
                int hours = minutes / 60;
                minutes = minutes % 60;
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                return String.format("%02d:%02d:%02d", 0, minutes, seconds);
            }
        } catch (Exception e) {
            Log.e("durationToString : ", e.toString());
        }

        return "00:00:00";
    }

    public static String formatElapsed(long elapsedMilliSeconds) {
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        // Zero or negative input stays "00:00:00", while 1 to 999 ms rounds up to "00:00:01".
        if (elapsedMilliSeconds > 0) {
            seconds = elapsedMilliSeconds / 1000;
            if (seconds > 0) {
                minutes = seconds / 60;
                hours = minutes / 60;
                // Whole hours are removed before minutes are recomputed: 3725 s gives 1 hour, then
                // 125 s, so 2 minutes and 5 seconds.
                seconds = seconds - (hours * 60 * 60);
                minutes = seconds / 60;
                seconds = seconds % 60;
            } else {
                // anything under one second is shown as one second
                seconds = 1;
            }
        }
        return String.format("%1$02d:%2$02d:%3$02d", hours, minutes, seconds);
    }

    public static String formatDate(long dateMilliSeconds, String pattern) {
        // Locale.ENGLISH keeps month and day names in English whatever the device language is;
        // each call builds its own formatter.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return sdf.format(dateMilliSeconds);
    }

    public static String formatDateLocale(long dateMilliSeconds, String pattern, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
        return sdf.format(dateMilliSeconds);
    }
}
