/*
 * Checked exception carrying a message plus an optional int action and String code. Each
 * constructor sets only the values passed to it, so action stays 0 and code stays null when they
 * are omitted.
 */
package com.obtazo.swiftlink.mirror.service;

public class NeroServiceException extends Exception {

    private int action;
    private String code;


    public NeroServiceException(String detailMessage) {
        super(detailMessage);
    }

    public NeroServiceException(int action, String detailMessage) {
        super(detailMessage);

        this.action = action;
    }


    public NeroServiceException(String code, String detailMessage) {
        super(detailMessage);

        this.code = code;
    }

    public NeroServiceException(int action, String code, String detailMessage) {
        super(detailMessage);

        this.action = action;
        this.code = code;
    }


    /**
     * Returns 0 when the exception was built without an action.
     */
    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
