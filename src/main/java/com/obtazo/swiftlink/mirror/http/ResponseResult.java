/*
 * Immutable response holder of a code, a message and the result text; the shorter constructors
 * leave msg and then jsonResult null.
 */
package com.obtazo.swiftlink.mirror.http;

public class ResponseResult {
    public final String mJsonResult;
    public final int mCode;
    public final String mMsg;

    public ResponseResult(int code) {
        this(code, null);
    }

    public ResponseResult(int code, String msg) {
        this(code, msg, null);
    }

    public ResponseResult(int code, String msg, String jsonResult) {
        this.mCode = code;
        this.mMsg = msg;
        this.mJsonResult = jsonResult;
    }
}
