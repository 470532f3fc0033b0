/*
 * Envelope for one analytics event. Construct it with a type, attach content, and call build to
 * stamp an MD5 signature. Then send either the JSON from toJson or the multipart body from
 * getFormData or getFormDataBytes. The signature covers deviceId, type, platform and clientDateMS,
 * so build must be called after those are final; changing any of them through a setter afterwards
 * leaves mD5 stale.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.util.JsonUtils;

import java.io.Serializable;
import java.security.MessageDigest;

public class NeroMessage implements Serializable {
    /**
     * Event codes travel in the type field; the numbers are not contiguous, so refer to them by
     * constant.
     */
    public static final int EVENT_FIRST_START = 1;
    public static final int EVENT_CRASH = 2;
    public static final int EVENT_SCAN_QRCODE_FAIL = 3;
    public static final int EVENT_CONNECT_TARGET_FAIL = 4;
    public static final int EVENT_TV_FEEDBACK = 5;
    public static final int EVENT_MIRROR_DURATION = 6;
    public static final int EVENT_DLNA_RECEIVER = 9;
    public static final int EVENT_PLAY_BY_DLNA = 8;
    public static final int EVENT_SEND_PHOTO_DIGITAL_ALBUM = 10;
    public static final int EVENT_PLAY_BY_DLNA_YOUTUBE = 11;
    public static final int EVENT_APPLICATION_START = 12;
    public static final int EVENT_APPLICATION_STOP = 13;
    public static final int EVENT_BUY_SUBSCRIPTION = 14;
    public static final int EVENT_PAIR_RESULT = 17;
    public static final int EVENT_BUTTON_CLICK = 100;
    public static final int EVENT_PAGE_SHOWN = 101;
    @SerializedName("clientDateMS")
    private Long clientDateMS = System.currentTimeMillis();
    @SerializedName("platform")
    private Integer platform = 3;
    @SerializedName("type")
    private Integer type;
    @SerializedName("subTitle")
    private String subTitle = "1001Tvs";
    @SerializedName("deviceId")
    private String deviceId = MirrorApplication.getInstance().getDeviceUuid();
    @SerializedName("sessionId")
    private String sessionId;
    @SerializedName("comment")
    private String comment = "";
    @SerializedName("content")
    private String content;
    @SerializedName("appVersion")
    private String appVersion = "5.0.46.3";
    @SerializedName("mD5")
    private String mD5;

    /**
     * Each char is cast to a byte, keeping only its low 8 bits, so text outside Latin-1 hashes
     * differently from its UTF-8 bytes; for example, U+20AC becomes the single byte 0xAC. A null
     * input throws, and if MD5 is unavailable the result is empty.
     */
    public static String string2MD5(String inStr) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        char[] charArray = inStr.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0; i < charArray.length; i++) {
            byteArray[i] = (byte) charArray[i];
        }
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuilder hexValue = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            // Masking with 0xff turns a signed byte into 0..255, and the padding keeps two hex
            // digits per byte: byte 0x0a gives 0a, so a successful digest is 32 characters.
            int val = ((int) md5Byte) & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    public NeroMessage build() {
        // A null type appears as the text null in the hashed string, as it does with the
        // no-argument constructor before setType.
        this.mD5 = string2MD5(deviceId + "==YOUR_MESSAGE_SALT==" + type + "==" + platform + "==" + clientDateMS);
        return this;
    }

    public String getFormData(String boundary) {
        // Builds a one-part multipart/form-data body: the opening delimiter, part headers naming
        // the field MessageData, a blank line, the JSON, then the closing delimiter with trailing
        // dashes. The boundary must not occur inside the JSON.
        return "--" + boundary + "\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Disposition: form-data; name=MessageData\r\n" +
                "\r\n" +
                toJson() +
                "\r\n--" + boundary + "--\r\n";
    }

    public byte[] getFormDataBytes(String boundary) {
        // Produces the same body as getFormData; getBytes uses the platform default charset, which
        // is UTF-8 on Android and matches the declared charset.
        return ("--" + boundary + "\r\n" +
                "Content-Type: application/json; charset=utf-8\r\n" +
                "Content-Disposition: form-data; name=MessageData\r\n" +
                "\r\n" +
                toJson() +
                "\r\n--" + boundary + "--\r\n").getBytes();
    }

    /**
     * sessionId is taken from the application at construction; type stays null until setType is
     * called.
     */
    public NeroMessage() {
        sessionId = MirrorApplication.getInstance().getInstanceId();
    }

    public NeroMessage(int type) {
        sessionId = MirrorApplication.getInstance().getInstanceId();
        this.type = type;
    }

    /**
     * Returns this so that it can be chained between the constructor and build.
     */
    public NeroMessage addContent(String content) {
        this.content = content;
        return this;
    }


    public Long getClientDateMS() {
        return clientDateMS;
    }

    public String getComment() {
        return comment;
    }

    public String getContent() {
        return content;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Integer getPlatform() {
        return platform;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Integer getType() {
        return type;
    }

    public void setClientDateMS(Long clientDateMS) {
        this.clientDateMS = clientDateMS;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
