/*
 * Holds int IDs for array resources; 2130903042 is 0x7F030002, type byte 0x03, entry 2.
 */
package com.obtazo.tuneitupcommon;

public final class R$array {
    public static final int common_compress_video_sort_files = 2130903042;
    public static final int common_distinct_sort_file = 2130903043;
    public static final int common_screenshot_sort_files = 2130903044;
    public static final int common_sort_files = 2130903045;

    private R$array() {
    }
}
