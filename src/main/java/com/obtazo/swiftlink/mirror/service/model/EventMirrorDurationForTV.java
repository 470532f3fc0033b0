/*
 * Describes a mirroring session in which this Android device is the receiver: from holds the
 * remote client's type and id, and to and toDeviceId identify this device. The single constructor
 * formats both timestamps with the 24-hour pattern and derives a whole-second duration. It also
 * reads this device's IP and SSID from NetworkMonitor into targetIp and toSsid, while selfIp comes
 * from the caller. Every field has a getter and setter, and toJson serializes through JsonUtils
 * from the mirror util package rather than app.util.JsonUtil.
 */
package com.obtazo.swiftlink.mirror.service.model;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import app.network.DateUtil;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import app.util.NetworkMonitor;

public class EventMirrorDurationForTV implements Serializable {
    public static final String timeFormat = "yyyy/MM/dd HH:mm:ss";

    /**
     * Values for sound; "No" here differs in case from the "NO" constants in the mirror event
     * classes.
     */
    public static final String VALUE_AUDIO_YES = "Yes";
    public static final String VALUE_AUDIO_NO = "No";

    @SerializedName("session_id")
    private String sessionId = MirrorApplication.getInstance().getInstanceId(); //string

    @SerializedName("start_time")
    private String startTime; //string

    @SerializedName("end_time")
    private String endTime; //string

    @SerializedName("from")
    private String from; //string

    @SerializedName("from_device_id")
    private String fromDeviceId; //string


    @SerializedName("to_device_id")
    private String toDeviceId; //string
    @SerializedName("to")
    private String to; //string

    @SerializedName("by")
    private String by; //string

    @SerializedName("self_ip")
    private String selfIp;

    @SerializedName("target_ip")
    private String targetIp;

    /**
     * Starts as an empty string and the constructor never assigns it, so it stays "" unless
     * setFromSsid is called.
     */
    @SerializedName("from_ssid")
    private String fromSsid = "";

    @SerializedName("to_ssid")
    private String toSsid;

    @SerializedName("to_app_version")
    private String toAppVersion;


    @SerializedName("duration")
    private long duration; //long of seconds;
    @SerializedName("sound")
    private String sound; //string

    @SerializedName("capture_mode")
    private String captureMode;

    /**
     * Both flags here are serialized as booleans, unlike the "1"/"0" strings used in
     * EventMirrorDuration.
     */
    @SerializedName("high_performance_mode")
    private boolean isHeightPerformanceMode;

    @SerializedName("auto_image_quality")
    private boolean isAutoImageQuality;

    /**
     * from must be non-null with a non-null type, since getType().name() and getId() are called on
     * it directly; start and end must be non-null for unboxing.
     */
    public EventMirrorDurationForTV(Long start, Long end, ScreenMirrorProto.ClientInfo from, String by, String sound, String selfIp, String captureMode, boolean isHeightPerformanceMode, boolean isAutoImageQuality) {
        this.startTime = DateUtil.formatDate(start, timeFormat);
        this.endTime = DateUtil.formatDate(end, timeFormat);


        this.from = from.getType().name();
        this.fromDeviceId = from.getId();

        // Direction is reversed from the sender-side events: to names this Android device and from
        // names the remote client.
        this.to = ScreenMirrorProto.ClientType.Android.name();
        this.by = by;


        this.toDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        // Truncated whole seconds, so two timestamps 5999 ms apart give 5.
        this.duration = (end - start) / 1000;
        this.sound = sound;
        this.selfIp = selfIp;

        // This device's address goes into targetIp and its SSID into toSsid, preferring the
        // connected network and falling back to the access-point values when the connected ones
        // are null.
        this.targetIp = NetworkMonitor.getInstance().getConnectedIp() == null ? NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectedIp();
        this.toSsid = NetworkMonitor.getInstance().getConnectedSsid() == null ? NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectedSsid();
        // Fixed version string reported for this device as the receiving side.
        this.toAppVersion = "6.2.13.11";

        this.captureMode = captureMode;

        this.isHeightPerformanceMode = isHeightPerformanceMode;
        this.isAutoImageQuality = isAutoImageQuality;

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
     * Output reflects any setter calls made after construction.
     */
    public String toJson() {
        return JsonUtils.toJson(this);

    }

}
