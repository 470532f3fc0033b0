/*
 * Server reply to a serial-number check, holding a status code, message, details and a
 * check-result string. It is read with fromJson and written back with toJson. Unlike
 * ActivateSerialNumberResponse, no field is transformed during parsing.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckSerialNumberResponse implements Serializable {

    /**
     * A boxed Integer, so a missing "code" key leaves it null, and unboxing it into an int would
     * throw NullPointerException.
     */
    @SerializedName("code")
    private Integer code;

    @SerializedName("message")
    private String message;

    @SerializedName("details")
    private String details;

    /**
     * Kept as a raw string; this class does no interpretation of its contents.
     */
    @SerializedName("checkResult")
    private String checkResult;

    public static CheckSerialNumberResponse fromJson(String json) {
        return JsonUtil.fromJson(json, CheckSerialNumberResponse.class);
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

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    public CheckSerialNumberResponse() {
    }

    public CheckSerialNumberResponse(Integer code, String message, String details, String checkResult) {
        this.code = code;
        this.message = message;
        this.details = details;
        this.checkResult = checkResult;
    }
}
