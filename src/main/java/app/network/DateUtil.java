/*
 * Formats a millisecond timestamp with a caller-supplied pattern and English names, building a
 * fresh formatter on every call.
 */
package app.network;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class DateUtil {
    public static String formatDate(long timeStamp, String strFormat) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat, Locale.ENGLISH);
        return dateFormat.format(timeStamp);
    }
}
