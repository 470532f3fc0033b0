/*
 * Checked exception for OAuth failures that carries an action number, 0 unless a constructor sets
 * it, and an optional string code; processAccessToken reads the action to tell listeners which
 * step failed.
 */
package com.obtazo.oauth;

public class OAuthException extends Exception {
    private int action;
    private String code;

    public OAuthException(String msg) {
        super(msg);
    }

    public OAuthException(int action, String msg) {
        super(msg);
        this.action = action;
    }

    public OAuthException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public OAuthException(int action, String code, String msg) {
        super(msg);
        this.action = action;
        this.code = code;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
