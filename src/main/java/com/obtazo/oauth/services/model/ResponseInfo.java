package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * The sign-in server's envelope: code 0 means success, result carries the answer.
 */
public class ResponseInfo<T> {
    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;
    @SerializedName("result")
    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
