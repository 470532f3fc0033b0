/*
 * Models a finished mirroring session: start and end times, the whole-second duration between
 * them, and device, network and capture details, serialized to JSON via toJson. Every constructor
 * formats start and end with the 24-hour timeFormat, sets the source to the Android client type
 * with this device's id, and computes duration from the same two longs. The constructors differ in
 * how much context they gather. The first takes only caller values, and the second adds the local
 * network and capture mode. The third adds the target, battery, notification, float-view,
 * image-quality and stop details.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.network.DateUtil;
import app.util.JsonUtil;
import app.util.NetworkMonitor;

import androidx.core.app.NotificationManagerCompat;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

public class EventMirrorDuration {
    public static final String VALUE_TO_BROWSER = "browser";
    public static final String VALUE_TO_TESLA = "tesla";

    /**
     * 24-hour pattern applied to both start_time and end_time.
     */
    public static final String timeFormat = "yyyy/MM/dd HH:mm:ss";

    public static final String VALUE_SOUND_YES = "Yes";
    public static final String VALUE_SOUND_NO = "NO";
    public static final String VALUE_SOUND_NOT_SUPPORT = "NotSupport";

    /**
     * Set before every constructor body, so all instances carry the application's instance id.
     */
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

    @SerializedName("to")
    private String to; //string

    @SerializedName("to_device_id")
    private String toDeviceId; //string

    @SerializedName("by")
    private String by; //string

    @SerializedName("self_ip")
    private String selfIp;

    @SerializedName("target_ip")
    private String targetIp;

    @SerializedName("from_ssid")
    private String fromSsid;

    @SerializedName("to_ssid")
    private String toSsid;

    @SerializedName("to_app_version")
    private String toAppVersion;


    /**
     * Seconds, not milliseconds, and kept as a number rather than a string like most fields here.
     */
    @SerializedName("duration")
    private long duration; //long of seconds;

    @SerializedName("capture_mode")
    private String captureMode;

    @SerializedName("battery_level")
    private String battery;

    @SerializedName("is_charging")
    private String isCharging;

    @SerializedName("sleep_time")
    private String sleepTime;

    @SerializedName("notification_bar")
    private String notificationBar;

    @SerializedName("float_view")
    private String floatView;

    /**
     * Primitive int, so it stays 0 unless the full constructor assigns it.
     */
    @SerializedName("auto_image_quality")
    private int auto_image_quality;

    @SerializedName("stop")
    private String stop;

    @SerializedName("sound")
    private String sound; //string

    /**
     * start and end are unboxed for the subtraction, so passing null for either throws
     * NullPointerException.
     */
    public EventMirrorDuration(Long start, Long end, String to, String by, String sound, int sleepTime) {
        this.startTime = DateUtil.formatDate(start, timeFormat);
        this.endTime = DateUtil.formatDate(end, timeFormat);
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getUuid();

        this.to = to;
        this.by = by;
        // Integer division truncates to whole seconds: start 1000 and end 62500 give 61500 / 1000
        // = 61, and an end before the start gives a negative duration.
        this.duration = (end - start) / 1000;
        this.sound = sound;

    }

    public EventMirrorDuration(Long start, Long end, String sound) {
        this.startTime = DateUtil.formatDate(start, timeFormat);
        this.endTime = DateUtil.formatDate(end, timeFormat);
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getUuid();

        // to is the controller's current target id here, and by is empty, because this constructor
        // receives neither.
        this.to = MirrorController.getInstance().getTargetId_T();
        this.by = "";
        this.duration = (end - start) / 1000;
        this.sound = sound;
        // Connected IP and SSID take priority; the access-point values are used only when the
        // connected ones are null.
        this.selfIp = NetworkMonitor.getInstance().getConnectedIp() == null ? NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectedIp();
        this.fromSsid = NetworkMonitor.getInstance().getConnectedSsid() == null ? NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectedSsid();
        this.captureMode = MirrorController.getInstance().isCaptureModeCodec() ? "codec" : "image";

    }

    public EventMirrorDuration(Long start, Long end, ScreenMirrorProto.ClientInfo to, String by, String targetIp, String toSsid, String toAppVersion, float battery, boolean isCharging, int sleepTime, int auto_image_quality, String stop) {
        this.startTime = DateUtil.formatDate(start, timeFormat);
        this.endTime = DateUtil.formatDate(end, timeFormat);
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getUuid();
        // A null target, or one whose type is missing, is recorded as the string "null" rather
        // than leaving the keys unset.
        if (to != null) {
            this.to = (to.getType() == null || to.getType().name() == null) ? "null" : to.getType().name();
            this.toDeviceId = to.getId();
        } else {
            this.to = "null";
            this.toDeviceId = "null";
        }
        this.by = by;
        this.selfIp = NetworkMonitor.getInstance().getConnectedIp() == null ? NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectedIp();
        this.targetIp = targetIp;
        this.fromSsid = NetworkMonitor.getInstance().getConnectedSsid() == null ? NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectedSsid();
        this.toSsid = toSsid;
        this.toAppVersion = toAppVersion;
        this.duration = (end - start) / 1000;
        this.captureMode = MirrorController.getInstance().isCaptureModeCodec() ? "codec" : "image";
        // Same encodings as EventMirrorBegin: battery through string concatenation, flags as "1"
        // or "0", and sleep time with an "s" suffix, so 45 becomes "45s".
        this.battery = "" + battery;
        this.isCharging = isCharging ? "1" : "0";
        this.sleepTime = sleepTime + "s";
        // Notification and float-view states are read while the event is being built, not when the
        // session started.
        this.notificationBar = NotificationManagerCompat.from(MirrorApplication.getInstance()).areNotificationsEnabled() ? "1" : "0";
        this.floatView = MirrorController.getInstance().isShowFloatView() ? "1" : "0";
        this.auto_image_quality = auto_image_quality;
        this.stop = stop;
    }


    public String getBy() {
        return by;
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

    public String getSessionId() {
        return sessionId;
    }

    public String getSound() {
        return sound;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTo() {
        return to;
    }

    public String getToDeviceId() {
        return toDeviceId;
    }

    public void setBy(String by) {
        this.by = by;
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

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    /**
     * Serializes the current fields through JsonUtil, so later setter calls such as setDuration
     * change the output.
     */
    public String toJson() {
        return JsonUtil.toJson(this);

    }

}
