/*
 * Generic server reply holding a result string plus a code, message, details and checkResult. It
 * is parsed with fromJson and can be rebuilt from its parts; no field is transformed during
 * parsing.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

public class EncryptedResponse {

    @SerializedName("result")
    private String result;

    /**
     * A boxed Integer, so a reply without "code" leaves it null rather than 0.
     */
    @SerializedName("code")
    private Integer code;

    @SerializedName("message")
    private String message;

    @SerializedName("details")
    private String details;

    @SerializedName("checkResult")
    private String checkResult;


    public static EncryptedResponse fromJson(String json) {
        return JsonUtil.fromJson(json, EncryptedResponse.class);
    }

    public String getCheckResult() {
        return checkResult;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * Despite its name, this method stores its argument in checkResult, and no other method sets
     * checkResult after construction.
     */
    public void setExpiredTime(String checkResult) {
        this.checkResult = checkResult;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    @Override
    public String toString() {
        // result is left out, so the logged text never includes the result payload.
        return "EncryptedResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", details='" + details + '\'' +
                ", checkResult=" + checkResult +
                '}';
    }

    /**
     * This constructor leaves result null; setResult must be called to supply it.
     */
    public EncryptedResponse(Integer code, String message, String details, String checkResult) {
        this.code = code;
        this.message = message;
        this.details = details;
        this.checkResult = checkResult;
    }

    public EncryptedResponse() {
    }
}
