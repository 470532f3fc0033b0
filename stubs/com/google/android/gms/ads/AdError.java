/* Stand-in for Google Mobile Ads (AdMob; see MobileAds): an ad error, its code and message. */
package com.google.android.gms.ads;

public class AdError {
    /** The request went through but no ad was there to fill it. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
