/*
 * Builds the JSON payload sent when a mirroring session starts, with the same fields as
 * MirrorSessionReport except the start time, end time, duration and image-quality fields. Values
 * come from the constructor arguments and from the application, NetworkMonitor and MirrorManager
 * singletons as they are when the constructor runs. toJson serializes the fields under their
 * @SerializedName keys.
 */
package com.obtazo.swiftlink.mirror.service.model;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import com.obtazo.swiftlink.mirror.util.NetworkMonitor;

public class MirrorStartRequest {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("from")
    private String from;

    @SerializedName("from_device_id")
    private String fromDeviceId;

    @SerializedName("to")
    private String to;

    @SerializedName("to_device_id")
    private String toDeviceId;

    @SerializedName("by")
    private String by;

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

    @SerializedName("capture_mode")
    private String captureMode;

    @SerializedName("battery_level")
    private String batteryLevel;

    @SerializedName("is_charging")
    private String isCharging;

    @SerializedName("sleep_time")
    private String sleepTime;

    @SerializedName("notification_bar")
    private String notificationBar;

    @SerializedName("float_view")
    private String floatView;

    @SerializedName("sound")
    private String sound;


    /**
     * No timestamps are taken here; battery, charging and sleep values arrive from the caller and
     * are turned into strings below.
     */
    public MirrorStartRequest(ScreenMirrorProto.ClientInfo clientInfo, String sessionId, String targetIp, String targetSsid,
                              String toAppVersion, float batteryLevel, boolean isCharging, int autoSleepSeconds) {
        // session_id is the application instance id, while the sessionId argument goes under "by".
        this.sessionId = MirrorApplication.getInstance().getInstanceId();
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        // A null clientInfo, or one with no type, writes the text "null" into to, and also into
        // to_device_id when clientInfo itself is null.
        if (clientInfo != null) {
            this.to = clientInfo.getType() == null || clientInfo.getType().name() == null ? "null" : clientInfo.getType().name();
            this.toDeviceId = clientInfo.getId();
        } else {
            this.to = "null";
            this.toDeviceId = "null";
        }
        this.by = sessionId;
        // The connection IP and SSID win when non-null; otherwise the access-point values are
        // used.
        this.selfIp = NetworkMonitor.getInstance().getConnectionIp() == null ?
                NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectionIp();
        this.targetIp = targetIp;
        this.fromSsid = NetworkMonitor.getInstance().getConnectionSsid() == null ?
                NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectionSsid();
        this.toSsid = targetSsid;
        this.toAppVersion = toAppVersion;
        this.captureMode = MirrorManager.getInstance().isCaptureModeCodec() ? "codec" : "image";
        // For example, 0.5f becomes "0.5", false becomes "0", and 15 becomes "15s".
        this.batteryLevel = batteryLevel + "";
        this.isCharging = isCharging ? "1" : "0";
        this.sleepTime = autoSleepSeconds + "s";
        this.notificationBar = NotificationManagerCompat.from(MirrorApplication.getInstance()).areNotificationsEnabled() ? "1" : "0";
        this.floatView = MirrorManager.getInstance().isFloatViewEnabled() ? "1" : "0";
    }

    /**
     * This variant fills only identity, to (the local device name), an empty by, sound and capture
     * mode; every other field stays null.
     */
    public MirrorStartRequest(String sound) {
        this.sessionId = MirrorApplication.getInstance().getInstanceId();
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        this.to = MirrorManager.getInstance().getDeviceName();
        this.by = "";
        this.sound = sound;
        this.captureMode = MirrorManager.getInstance().isCaptureModeCodec() ? "codec" : "image";
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
