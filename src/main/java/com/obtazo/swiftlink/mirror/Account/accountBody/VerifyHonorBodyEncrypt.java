/*
 * Payload that pairs caller-supplied content with the device ID, a millisecond timestamp and an
 * uppercase MD5 hex digest of "deviceId==timestamp", written by Gson under the annotated keys.
 */
package com.obtazo.swiftlink.mirror.Account.accountBody;

import app.util.EncodeUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.Locale;

public class VerifyHonorBodyEncrypt {

    @SerializedName("deviceId")
    private String deviceId = MirrorApplication.getInstance().getUuid();
    @SerializedName("content")
    private String content;
    @SerializedName("clientDateMS")
    private Long clientDateMS;
    @SerializedName("md5")
    private String mD5;

    public Long getClientDateMS() {
        return clientDateMS;
    }

    public String getContent() {
        return content;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getmD5() {
        return mD5;
    }

    /**
     * The timestamp is set before hashing, and deviceId already holds the application UUID from
     * its initializer. The content takes no part in the digest.
     */
    public VerifyHonorBodyEncrypt(String content) {
        this.clientDateMS = System.currentTimeMillis();
        this.content = content;
        mD5 = EncodeUtil.md5(deviceId +"==" + clientDateMS).toUpperCase(Locale.ROOT);
    }

    /**
     * Changing the time or ID through these setters leaves mD5 as it was computed, so setmD5 must
     * also be called to keep them in step.
     */
    public void setClientDateMS(Long clientDateMS) {
        this.clientDateMS = clientDateMS;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setmD5(String mD5) {
        this.mD5 = mD5;
    }
}
