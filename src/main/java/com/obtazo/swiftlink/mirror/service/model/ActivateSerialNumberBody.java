/*
 * Request body for activating a serial number, with each field written under its SerializedName
 * key. The constructor that takes a serial fills in every field: the application's client id, a
 * JSON device description, the current time in epoch ms and a checksum over these. The no-argument
 * constructor and the setters leave everything to the caller and do not recompute the checksum.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.EncodeUtil;
import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class ActivateSerialNumberBody implements Serializable {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("deviceInfo")
    private String deviceInfo;

    @SerializedName("serialNumber")
    private String serialNumber;

    @SerializedName("clientDateMS")
    private Long clientDateMS;

    /**
     * Holds an uppercase MD5 hex digest of deviceId, serial and clientDateMS joined by "==". For
     * example, id A, serial S and time 1000 hash the string "A==S==1000".
     */
    @SerializedName("mD5")
    private String mD5;

    public static ActivateSerialNumberBody fromJson(String json) {
        return JsonUtil.fromJson(json, ActivateSerialNumberBody.class);
    }

    public Long getClientDateMS() {
        return clientDateMS;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getmD5() {
        return mD5;
    }

    public void setClientDateMS(Long clientDateMS) {
        this.clientDateMS = clientDateMS;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }


    public ActivateSerialNumberBody() {
    }

    public ActivateSerialNumberBody(String serialNumber) {
        this.deviceId = MirrorApplication.getInstance().getClientId();
        // deviceInfo is itself a JSON string, so it is sent as an escaped string value rather than
        // a nested object.
        this.deviceInfo = new EventFirstLaunch().toJson();
        this.serialNumber = serialNumber;
        this.clientDateMS = System.currentTimeMillis();
        // deviceId and clientDateMS must already be assigned here. Changing any of the three
        // inputs later through setters leaves mD5 stale. Locale.ROOT keeps the uppercasing
        // independent of the device's language.
        this.mD5 = EncodeUtil.md5(this.deviceId + "==" + serialNumber + "==" + this.clientDateMS).toUpperCase(Locale.ROOT);
    }
}
