/*
 * Static, mostly mutable settings for error reporting: a debug switch, cache and day lengths in
 * milliseconds (one hour and one day), a retry count, a timeout in seconds, the report endpoint
 * and a fixed array of certificate hash strings.
 */
package app.support;

public class ErrorReportConfig {
    public static boolean debugEnabled = false;
    public static long cacheDurationMs = 3600000L;
    public static long dayDurationMs = 86400000L;
    public static long retryCount = 3;
    public static boolean reportingEnabled = true;
    public static long timeoutSeconds = 30;
    public static String errorReportUrl = "https://errors.example/api/errorreport";
    public static final String[] certificateHashes = new String[] {
            "6A1AB74056BC5C8C2778C1E2E401013C",
            "FF5E49E846C628F3882E217F385AB8CE",
            "3D5E9E6CD64623E0468762062D732F6B"
    };
}
