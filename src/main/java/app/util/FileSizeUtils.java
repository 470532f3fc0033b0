/*
 * Turns byte counts into text using 1024-based units, picking the largest unit whose threshold the
 * size reaches. formatSize truncates to a whole number, while formatSizeDecimal shows one decimal
 * from MB upward.
 */
package app.util;

public abstract class FileSizeUtils {
    /** 1KB = 1024 B */
    public static long kbSize = 1024;
    /** 1MB = 1024 KB */
    public static long mbSize = kbSize * 1024;
    /** 1GB = 1024 MB */
    public static long gbSize = mbSize * 1024;
    /** 1TB = 1024 GB */
    public static long tbSize = gbSize * 1024;

    // 字节精确到 B KB MB GB TB
    public static String formatSize(long size) {
        // Integer division truncates, so 1,572,864 bytes prints as "1 MB". Negative sizes fall
        // into the B branch.
        if (size < kbSize)
            return String.format("%d B", size);
        else if (size < mbSize)
            return String.format("%d KB", size / kbSize);
        else if (size < gbSize)
            return String.format("%d MB", size / mbSize);
        else if (size < tbSize)
            return String.format("%d GB", size / gbSize);
        else
            return String.format("%d TB", size / tbSize);
    }

    /**
     * Same thresholds as formatSize, but B and KB stay whole numbers; 1,572,864 bytes prints as
     * "1.5 MB".
     */
    public static String formatSizeDecimal(long size) {
        if (size < kbSize)
            return String.format("%d B", size);
        else if (size < mbSize)
            return String.format("%d KB", size / kbSize);
        else if (size < gbSize) {
            float temp = (float) size;
            temp = temp / mbSize;
            // String.format uses the default locale, so the decimal separator can be a comma.
            return String.format("%.1f MB",temp);
        }else if (size < tbSize) {
            float temp = (float) size;
            temp = temp / gbSize;
            return String.format("%.1f GB",temp);
        }
        else {
            float temp = (float) size;
            temp = temp / tbSize;
            return String.format("%.1f TB",temp);
        }

    }
}
