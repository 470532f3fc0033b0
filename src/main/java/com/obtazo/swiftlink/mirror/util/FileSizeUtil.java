/*
 * Turns a byte count into a short readable size string, using the largest 1024-based unit that
 * keeps the value at 1 or more.
 */
package com.obtazo.swiftlink.mirror.util;

public class FileSizeUtil {
    public static long kbSize = 1024;//1KB
    public static long mbSize = kbSize * kbSize; //1M兆
    public static long gbSize = mbSize * kbSize;//1G千兆
    public static long tbSize = gbSize * kbSize;

    public static String formatSize(long fileSize) {
        if (fileSize < kbSize) { //多少个字节
            return String.format("%d B", fileSize);
        } else if (fileSize < mbSize) {//将字节转换为KB
            // Integer division truncates here, so 1536 bytes gives "1 KB", while the larger units
            // keep one decimal, e.g. 1572864 bytes gives "1.5 MB".
            return String.format("%d KB", fileSize / kbSize);
        } else if (fileSize < gbSize) {//将字节转换为M
            return String.format("%.1f MB", fileSize * 1.0f / mbSize);
        } else if (fileSize < tbSize) {//将字节转换为GB
            return String.format("%.1f GB", fileSize * 1.0f / gbSize);
        } else {
            return String.format("%.1f TB", fileSize * 1.0f / tbSize);
        }
    }
}
