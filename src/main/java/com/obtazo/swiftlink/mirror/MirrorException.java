/*
 * Checked exception carrying an integer error code and a message. It can also hold a wrapped
 * IOException or another exception, each readable through its own getter.
 */
package com.obtazo.swiftlink.mirror;

import java.io.IOException;

public class MirrorException extends Exception {
    public static final int ErrorOK = 0;
    public static final int ErrorQRCodeExpired = 101;
    public static final int ErrorNoNetwork = 200;
    public static final int ErrorConnectFailed = 201;

    /**
     * Stays 0 (ErrorOK) for the message-only and IOException constructors.
     */
    private int mErrorCode = 0;
    private IOException mException;
    private Exception mInnerException;

    public MirrorException(int errorCode, String msg) {
        super(msg);
        mErrorCode = errorCode;
    }

    public MirrorException(int errorCode, String msg, Exception e) {
        super(msg);
        mErrorCode = errorCode;
        mInnerException = e;
    }

    public MirrorException(int errorCode) {
        super("");
        mErrorCode = errorCode;
    }

    public MirrorException(String msg) {
        super(msg);
    }

    /**
     * The message becomes e.toString(). The IOException is kept for getOriginalException and is
     * not passed to Exception as the cause.
     */
    public MirrorException (IOException e) {
        super(e.toString());
        mException = e;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public IOException getOriginalException() {
        return mException;
    }

    /**
     * Set only by the three-argument constructor; null otherwise.
     */
    public Exception getInnerException() {
        return mInnerException;
    }
}
