/*
 * Collects the fields of a mirroring-start event and turns them into JSON through toJson. Field
 * initializers set the session id, the Android client type as source and this device's id for
 * every constructor. Each of the three constructors then fills a different subset, and any field a
 * constructor does not assign stays null. The detailed constructor reads live state from
 * NetworkMonitor, MirrorController and the notification manager, so the event describes the moment
 * of construction.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;
import app.util.NetworkMonitor;

import androidx.core.app.NotificationManagerCompat;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

public class EventMirrorBegin {
    public static final String VALUE_TO_BROWSER = "browser";
    public static final String VALUE_TO_TESLA = "tesla";

    public static final String timeFormat = "yyyy/MM/dd HH:mm:ss";

    public static final String VALUE_SOUND_YES = "Yes";
    public static final String VALUE_SOUND_NO = "NO";
    public static final String VALUE_SOUND_NOT_SUPPORT = "NotSupport";

    /**
     * The three initialized fields are set before any constructor body runs, so every instance
     * carries them whichever constructor is used.
     */
    @SerializedName("session_id")
    private String sessionId = MirrorApplication.getInstance().getInstanceId(); //string


    @SerializedName("from")
    private String from = ScreenMirrorProto.ClientType.Android.name(); //string

    @SerializedName("from_device_id")
    private String fromDeviceId = MirrorApplication.getInstance().getUuid(); //string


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
    private String fromSsid; //string

    @SerializedName("to_ssid")
    private String toSsid; //string

    @SerializedName("to_app_version")
    private String toAppVersion; //string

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

    @SerializedName("from_page")
    private String fromPage;

    @SerializedName("sound")
    private String sound; //string

    /**
     * Stores only to, by and sound; the network, device and capture fields remain null.
     */
    public EventMirrorBegin(Long start, Long end, String to, String by, String sound) {
        this.to = to;
        this.by = by;
        this.sound = sound;

    }

    public EventMirrorBegin(ScreenMirrorProto.ClientInfo to, String by, String targetIp, String toSsid, String toAppVersion, float battery, boolean isCharging, int sleepTime, String fromPage) {

        // A null ClientInfo yields the literal string "null" for both to and toDeviceId, and a
        // missing type also gives to = "null", so these keys hold text instead of being left
        // unset.
        if (to != null) {
            this.to = (to.getType() == null || to.getType().name() == null) ? "null" : to.getType().name();
            this.toDeviceId = to.getId();
        } else {
            this.to = "null";
            this.toDeviceId = "null";
        }
        this.by = by;
        // Prefers the connected network's IP and falls back to the access-point IP only when that
        // is null; fromSsid below follows the same rule.
        this.selfIp = NetworkMonitor.getInstance().getConnectedIp() == null ? NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectedIp();
        this.targetIp = targetIp;
        this.fromSsid = NetworkMonitor.getInstance().getConnectedSsid() == null ? NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectedSsid();
        this.toSsid = toSsid;
        this.toAppVersion = toAppVersion;
        // capture_mode is "codec" when the controller reports codec capture, otherwise "image".
        this.captureMode = MirrorController.getInstance().isCaptureModeCodec() ? "codec" : "image";
        // Numbers and flags become strings: a battery of 0.85f gives "0.85", charging true gives
        // "1", and a sleepTime of 30 gives "30s".
        this.battery = "" + battery;
        this.isCharging = isCharging ? "1" : "0";
        this.sleepTime = sleepTime + "s";
        // Notification permission is checked against the application context at construction time:
        // "1" if enabled, "0" if not.
        this.notificationBar = NotificationManagerCompat.from(MirrorApplication.getInstance()).areNotificationsEnabled() ? "1" : "0";
        this.floatView = MirrorController.getInstance().isShowFloatView() ? "1" : "0";
        this.fromPage = fromPage;
    }


    public EventMirrorBegin(String sound) {
        // Here to takes the controller's target id instead of a client type name, and by is set to
        // an empty string.
        this.to = MirrorController.getInstance().getTargetId_T();
        this.by = "";
        this.sound = sound;
        this.captureMode = MirrorController.getInstance().isCaptureModeCodec() ? "codec" : "image";

    }

    public String getBy() {
        return by;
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

    public String getTo() {
        return to;
    }

    public String getToDeviceId() {
        return toDeviceId;
    }

    public void setBy(String by) {
        this.by = by;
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

    public void setTo(String to) {
        this.to = to;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    /**
     * Serializes the current field values through JsonUtil, so setter calls made after
     * construction show up in the output.
     */
    public String toJson() {
        return JsonUtil.toJson(this);

    }

}
