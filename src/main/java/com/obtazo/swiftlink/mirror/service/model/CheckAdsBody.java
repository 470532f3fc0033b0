/*
 * Request body for an ads check. The no-argument constructor captures the application's client id,
 * the current epoch ms, a time zone in whole hours and an uppercase MD5 over id and time, so every
 * new instance is complete. fromJson and the setters bypass that setup and can leave mD5 out of
 * step with the other fields.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.EncodeUtil;
import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CheckAdsBody implements Serializable {

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("clientDateMS")
    private Long clientDateMS;

    /**
     * The key is capitalised "TimeZone", unlike the other keys. Because the field is a primitive
     * int, it is always present, and 0 cannot be told apart from an unset value.
     */
    @SerializedName("TimeZone")
    private int timeZone;

    /**
     * The key here is "md5", while ActivateSerialNumberBody uses "mD5".
     */
    @SerializedName("md5")
    private String mD5;

    public static CheckAdsBody fromJson(String json) {
        return JsonUtil.fromJson(json, CheckAdsBody.class);
    }

    public Long getClientDateMS() {
        return clientDateMS;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getTimeZone() {
        return timeZone;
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

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }


    public CheckAdsBody() {
        this.deviceId = MirrorApplication.getInstance().getClientId();
        this.clientDateMS = System.currentTimeMillis();

        // getRawOffset is in milliseconds and ignores daylight saving. Integer division truncates
        // it toward zero: UTC+5:30 gives 19,800,000 / 3,600,000 = 5, and UTC−3:30 gives −3.
        int timeZone = new GregorianCalendar().getTimeZone().getRawOffset() / (1000 * 60 * 60);
        // -100 means no time zone was set, so the device's raw offset in hours is used
        this.timeZone = MirrorApplication.getInstance().getTimeZone() == -100 ? timeZone : MirrorApplication.getInstance().getTimeZone();
        // The checksum covers only deviceId and clientDateMS, not the time zone. For example, id A
        // and time 1000 hash "A==1000".
        this.mD5 = EncodeUtil.md5(this.deviceId + "==" + this.clientDateMS).toUpperCase(Locale.ROOT);
    }
}
