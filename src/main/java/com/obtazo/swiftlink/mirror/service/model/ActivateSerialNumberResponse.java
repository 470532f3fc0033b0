/*
 * Parsed server reply to a serial activation, carrying a status code, message, details and two
 * timestamps. fromJson converts effectiveTime and expiredTime from 100 ns tick counts to epoch
 * milliseconds once, at parse time, so the getters then return milliseconds. Objects built by a
 * constructor or changed by setters are never converted. toJson writes the millisecond values, so
 * passing toJson output back through fromJson would convert them a second time.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

public class ActivateSerialNumberResponse {
    /**
     * Ticks (100 ns units) at the Unix epoch, used to convert the parsed times to epoch milliseconds
     */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    /**
     * 10,000 ticks of 100 ns make one millisecond.
     */
    private static final long TICKS_PER_MILLISECOND = 10000L;

    @SerializedName("code")
    private Integer code;

    @SerializedName("message")
    private String message;

    @SerializedName("details")
    private String details;

    @SerializedName("expiredTime")
    private Long expiredTime;

    @SerializedName("effectiveTime")
    private Long effectiveTime;

    public static ActivateSerialNumberResponse fromJson(String json) {
        ActivateSerialNumberResponse response = JsonUtil.fromJson(json, ActivateSerialNumberResponse.class);
        // When JsonUtil yields null, that null is returned unchanged. A time missing from the JSON
        // stays null and is not converted.
        if (response != null) {
            if (response.getEffectiveTime() != null) {
                // Example: a value of TICKS_AT_EPOCH + 25,000 becomes 25,000 / 10,000 = 2 ms,
                // because integer division drops the remaining 5,000 ticks. Values below
                // TICKS_AT_EPOCH give negative milliseconds.
                response.setEffectiveTime((response.getEffectiveTime() - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
            }
            if (response.getExpiredTime() != null) {
                response.setExpiredTime((response.getExpiredTime() - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND);
            }
        }

        return response;
    }

    public Integer getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }

    public Long getEffectiveTime() {
        return effectiveTime;
    }

    public Long getExpiredTime() {
        return expiredTime;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setEffectiveTime(Long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public void setExpiredTime(Long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    @Override
    public String toString() {
        return "ActivateSerialNumberResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", details='" + details + '\'' +
                ", expiredTime=" + expiredTime +
                ", effectiveTime=" + effectiveTime +
                '}';
    }

    /**
     * Stores the times exactly as given, with no tick conversion.
     */
    public ActivateSerialNumberResponse(Integer code, String message, String details, Long expiredTime, Long effectiveTime) {
        this.code = code;
        this.message = message;
        this.details = details;
        this.expiredTime = expiredTime;
        this.effectiveTime = effectiveTime;
    }

    public ActivateSerialNumberResponse() {
    }
}
