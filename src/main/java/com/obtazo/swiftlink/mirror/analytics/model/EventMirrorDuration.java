/*
 * Analytics record of one screen-mirroring session on the TV side, turned into JSON by toJson,
 * with keys set by @SerializedName. Each constructor formats the start and end epoch milliseconds
 * with timeFormat, fixes the receiving side as the TV client type, and derives duration in whole
 * seconds. The constructors differ in how much client and network detail they fill in. Object
 * fields a constructor leaves unset stay null, except sessionId, which the field initializer fills
 * in every case, and fromSsid, which starts empty.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.util.JsonUtils;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;
import com.obtazo.swiftlink.mirror.tv.util.DateFormatter;

import java.io.Serializable;

public class EventMirrorDuration implements Serializable {
    /**
     * The pattern handed to DateFormatter.format2 for start_time and end_time.
     */
    public static final String timeFormat = "yyyy/MM/dd HH:mm:ss";
    /**
     * Constant sound values; the short constructor writes NotSupport rather than either of them.
     */
    public static final String VALUE_AUDIO_NO = "No";
    public static final String VALUE_AUDIO_YES = "Yes";
    @SerializedName("session_id")
    private String sessionId = MirrorApplication.getInstance().getInstanceId();
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("end_time")
    private String endTime;
    @SerializedName("from")
    private String from;
    @SerializedName("to")
    private String to;
    @SerializedName("by")
    private String by;
    @SerializedName("duration")
    private long duration;//seconds
    @SerializedName("from_device_id")
    private String fromDeviceId;
    @SerializedName("to_device_id")
    private String toDeviceId;
    @SerializedName("sound")
    private String sound;
    @SerializedName("from_ssid")
    private String fromSsid = "";
    @SerializedName("to_ssid")
    private String toSsid;
    @SerializedName("self_ip")
    private String selfIp;
    @SerializedName("target_ip")
    private String targetIp;
    @SerializedName("to_app_version")
    private String toAppVersion;
    @SerializedName("capture_mode")
    private String captureMode;
    @SerializedName("high_performance_mode")
    private boolean isHeightPerformanceMode;
    @SerializedName("auto_image_quality")
    private boolean isAutoImageQuality;

    /**
     * Needs non-null start, end and info, since unboxing a null Long or calling getType on a null
     * info throws. Sound is marked NotSupport and no network fields are filled.
     */
    public EventMirrorDuration(Long start, Long end, ScreenMirrorProto.ClientInfo info, String by) {
        startTime = DateFormatter.format2(start, timeFormat);
        endTime = DateFormatter.format2(end, timeFormat);
        from = info.getType().name();
        fromDeviceId = info.getId();
        to = ScreenMirrorProto.ClientType.TV.name();
        this.by = by;
        toDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        // Integer division truncates: start 1000 and end 66999 give 65999 ms, so duration is 65,
        // not 66.
        duration = (end - start) / 1000L;
        sound = "NotSupport";
    }

    public EventMirrorDuration(Long start, Long end, ScreenMirrorProto.ClientInfo info, String by, String sound, String selfIp, String captureMode, boolean isHeightPerformanceMode, boolean isAutoImageQuality) {
        startTime = DateFormatter.format2(start, timeFormat);
        endTime = DateFormatter.format2(end, timeFormat);
        from = info.getType().name();
        fromDeviceId = info.getId();
        to = ScreenMirrorProto.ClientType.TV.name();
        this.by = by;
        toDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        duration = (end - start) / 1000L;
        this.sound = sound;
        this.selfIp = selfIp;
        // Prefers the current connection's IP and falls back to the access-point IP when that is
        // null; the SSID line below uses the same order.
        targetIp = NetworkUtil.getInstance().getConnectionIp() == null? NetworkUtil.getInstance().getApIp(): NetworkUtil.getInstance().getConnectionIp();
        toSsid = NetworkUtil.getInstance().getConnectionSsid() == null? NetworkUtil.getInstance().getApSsid(): NetworkUtil.getInstance().getConnectionSsid();
        toAppVersion = "5.0.46.3";
        this.captureMode = captureMode;
        this.isHeightPerformanceMode = isHeightPerformanceMode;
        this.isAutoImageQuality = isAutoImageQuality;
    }

    /**
     * Variant that takes a plain source label instead of client info; device ids, sound, IPs,
     * SSIDs, app version and capture mode stay null, and the two mode flags stay false.
     */
    public EventMirrorDuration(Long start, Long end, String from, String by) {
        startTime = DateFormatter.format2(start, timeFormat);
        endTime = DateFormatter.format2(end, timeFormat);
        this.from = from;
        to = ScreenMirrorProto.ClientType.TV.name();
        this.by = by;
        duration = (end - start) / 1000L;
    }

    public String getBy() {
        return by;
    }

    public String getCaptureMode() {
        return captureMode;
    }

    public long getDuration() {
        return duration;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getFrom() {
        return from;
    }

    public String getFromDeviceId() {
        return fromDeviceId;
    }

    public String getFromSsid() {
        return fromSsid;
    }

    public String getSelfIp() {
        return selfIp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSound() {
        return sound;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public String getTo() {
        return to;
    }

    public String getToAppVersion() {
        return toAppVersion;
    }

    public String getToDeviceId() {
        return toDeviceId;
    }

    public String getToSsid() {
        return toSsid;
    }

    public boolean isAutoImageQuality() {
        return isAutoImageQuality;
    }

    public boolean isHeightPerformanceMode() {
        return isHeightPerformanceMode;
    }

    public void setAutoImageQuality(boolean autoImageQuality) {
        isAutoImageQuality = autoImageQuality;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }

    /**
     * Each setter changes only its own field: setting the start or end time does not recompute
     * duration, and setDuration does not touch the times.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromDeviceId(String fromDeviceId) {
        this.fromDeviceId = fromDeviceId;
    }

    public void setFromSsid(String fromSsid) {
        this.fromSsid = fromSsid;
    }

    public void setHeightPerformanceMode(boolean heightPerformanceMode) {
        isHeightPerformanceMode = heightPerformanceMode;
    }

    public void setSelfIp(String selfIp) {
        this.selfIp = selfIp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToAppVersion(String toAppVersion) {
        this.toAppVersion = toAppVersion;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    public void setToSsid(String toSsid) {
        this.toSsid = toSsid;
    }

    /**
     * Serializes through JsonUtils, so the output reflects the current field values, including any
     * setter changes made after construction.
     */
    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
