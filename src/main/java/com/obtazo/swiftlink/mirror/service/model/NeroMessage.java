/*
 * Builds one analytics message for upload. Field initializers stamp the device id and creation
 * time, and each constructor adds the session id from MirrorApplication. Callers set an event type
 * from the constants below and optional content, then call build to compute mD5 over the device
 * id, Key, type, platform and timestamp. Finally, getFormData or getFormDataBytes wraps the JSON
 * in a multipart form-data part. build must run after the last change to any of those five values,
 * or the checksum no longer matches them.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.EncodeUtil;
import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.io.Serializable;

public class NeroMessage implements Serializable {
    private static final String Key = "YOUR-MESSAGE-KEY";
    /**
     * These are pieces of the multipart framing: every boundary line starts with "--" and every
     * line ends with CR LF.
     */
    private static final String prefix = "--";
    private static final String endLine = "\r\n";

    /**
     * These are event codes stored in type. The values are neither contiguous nor sorted (33 sits
     * among the small codes), so a new code must be checked against all of them to avoid a
     * duplicate.
     */
    public final static int EVENT_FIRST_START = 1;          // app第一次启动
    public final static int EVENT_Digital_Signage = 33;
    public final static int EVENT_CRASH = 2;                // app崩溃
    public final static int EVENT_SCAN_QRCODE_FAIL = 3;     //  Error in qrcode
    public final static int EVENT_CONNECT_TARGET_FAIL = 4;     // 连接失败

    public final static int EVENT_TV_FEEDBACK = 5;          // TV receiver feedback
    public final static int EVENT_MIRROR_DURATION = 6;      // 投影会话持续时间
    public final static int EVENT_SEND_FILE = 7;            // 发送photo video music

    public final static int EVENT_PLAY_BY_DLNA = 8;          // 使用DLAN播放
    public final static int EVENT_DLNA_RECEIVER = 9;        // 使用 DLAN received
    public final static int EVENT_SEND_PHOTO_DIGITAL_ALBUM = 10;   // 上传相册
    public final static int EVENT_PLAY_BY_DLNA_YOUTUBE = 11;           // 使用DLAN 播放YOUTUBE
    public final static int EVENT_APPLICATION_START = 12;
    public final static int EVENT_APPLICATION_STOP = 13;
    public final static int EVENT_BUY_SUBSCRIPTION = 14;

    public final static int EVENT_PAIR_RESULT = 17;
    public final static int EVENT_MIRROR_BEGIN = 18;
    public final static int EVENT_REMOTE_CONTROLLER_CONNECT = 28;        // 用于 遥控器
    public final static int EVENT_REMOTE_CONTROLLER_KEYCODE = 29;        // 用于 遥控器

    public final static int EVENT_IN_APP_REVIEW = 24;

    public final static int EVENT_BUTTON_CLICK = 100;        // 按钮点击事件
    public final static int EVENT_PAGE_DIALOG_SHOWN = 101;          // 界面弹出统计
    public final static int EVENT_SURVEY = 105;         // 问卷
    public final static int EVENT_UNABLE_CONNECT = 106;// 无法连上TV

    /**
     * Field initializers run before either constructor body, so deviceId and clientDateMS are
     * captured when the object is created, not when build or toJson runs.
     */
    @SerializedName("deviceId")
    private String deviceId = MirrorApplication.getInstance().getUuid();
    @SerializedName("type")
    private Integer type;
    @SerializedName("platform")
    private Integer platform = 3;
    @SerializedName("clientDateMS")     // 从 1970-1-1 00：00:00 到现在的毫秒
    private Long clientDateMS = System.currentTimeMillis();
    @SerializedName("sessionId")
    private String sessionId;
    @SerializedName("comment")
    private String comment;

    @SerializedName("subTitle")
    private String subTitle = "1001Tvs";
    @SerializedName("mD5")
    private String mD5;
    @SerializedName("appVersion")
    private String appVersion;
    @SerializedName("content")
    private String content;

    /**
     * This constructor leaves type null, and concatenation turns a null Integer into the text
     * "null", so build would hash "null" in the type slot until setType is called.
     */
    public NeroMessage() {
        this.comment = "";
        this.appVersion = "6.2.13.11";
        sessionId = MirrorApplication.getInstance().getInstanceId();
    }

    public NeroMessage(int type) {
        sessionId = MirrorApplication.getInstance().getInstanceId();
        this.comment = "";
        this.appVersion = "6.2.13.11";
        this.type = type;
    }


    /**
     * Returns this so calls can chain, as in new NeroMessage(type).addContent(text).build().
     * content is not part of the checksum, so it can change after build without invalidating mD5.
     */
    public NeroMessage addContent(String content) {
        this.content = content;
        return this;
    }

    public NeroMessage build() {
        // Joins deviceId, Key, type, platform and clientDateMS with "==" in that order and stores
        // the MD5 of the result. With type 7 and the default platform 3, the middle reads Key, 7,
        // 3, so changing the order or separator changes every checksum.
        this.mD5 = EncodeUtil.md5((deviceId + "==" + Key + "==" + type + "==" + platform + "==" + clientDateMS));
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

    /**
     * Produces a single form-data part named MessageData holding the JSON, then the closing
     * delimiter "--" + boundary + "--". The boundary passed in must match the one declared in the
     * request's Content-Type header.
     */
    public String getFormData(String boundary) {
        return prefix + boundary + endLine + "Content-Type: application/json; charset=utf-8" + endLine +
                "Content-Disposition: form-data; name=MessageData" + endLine + endLine +
                toJson() + endLine + prefix + boundary + "--" + endLine;
    }

    /**
     * Builds the same text as getFormData with a StringBuilder, and getBytes() without an argument
     * encodes it in the platform default charset.
     */
    public byte[]  getFormDataBytes(String boundary) {
        StringBuilder stringBuilder = new StringBuilder(prefix);
        stringBuilder.append(boundary).append(endLine)
                .append("Content-Type: application/json; charset=utf-8").append(endLine)
                .append("Content-Disposition: form-data; name=MessageData").append(endLine).append(endLine)
                .append(toJson()).append(endLine).append(prefix).append(boundary).append("--").append(endLine);
        return stringBuilder.toString().getBytes();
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

    /**
     * Returns this for chaining. The timestamp is part of the checksum, so set it before build, as
     * with setType, setPlatform and setDeviceId.
     */
    public NeroMessage setClientDateMS(Long clientDateMS) {
        this.clientDateMS = clientDateMS;
        return this;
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

    /**
     * Serializes every field, including mD5, which stays null until build has run.
     */
    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
