/*
 * Stand-in for the Tencent GDT ad SDK (not served): the members the ad handler calls. It fills no ad:
 * every request is answered with onNoAD / onError, so the app's no-ad paths run.
 */
package com.qq.e.comm.util;

public class AdError {
    public static final int NO_FILL = 1;
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public static AdError noFill() {
        return new AdError(NO_FILL, "no ad to show");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
