/*
 * Builds a JSON record of one finished mirroring session. Each constructor reads shared singletons
 * at the moment it runs: the application's instance id and device UUID, NetworkMonitor's current
 * IP and SSID, and MirrorManager's capture mode. The values therefore describe the time of
 * construction, not the start of the session. The full constructor also describes the peer from a
 * ClientInfo plus battery, sleep, notification and float-view settings, while the short one keeps
 * only timing, sound and local network data. toJson serializes the fields under their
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
import com.obtazo.swiftlink.mirror.util.TimeUtil;

public class MirrorSessionReport {

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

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

    @SerializedName("duration")
    private long duration;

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

    @SerializedName("auto_image_quality")
    private int autoImageQuality;

    @SerializedName("sound")
    private String sound;

    /**
     * startTime and endTime are Longs in milliseconds, since their difference is divided by 1000;
     * unboxing them for duration throws NullPointerException if either is null.
     */
    public MirrorSessionReport(Long startTime, Long endTime, ScreenMirrorProto.ClientInfo clientInfo, String sessionId, String targetIp, String targetSsid,
                               String toAppVersion, float batteryLevel, boolean isCharging, int autoSleepSeconds, int autoImageQuality) {
        // session_id takes the application instance id; the sessionId parameter is stored under
        // "by" instead.
        this.sessionId = MirrorApplication.getInstance().getInstanceId();
        this.startTime = TimeUtil.formatDate(startTime, "yyyy/MM/dd HH:mm:ss");
        this.endTime = TimeUtil.formatDate(endTime, "yyyy/MM/dd HH:mm:ss");
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        // A missing clientInfo or type gives the literal string "null", not a JSON null, so the
        // key is still written with that text.
        if (clientInfo != null) {
            this.to = clientInfo.getType() == null || clientInfo.getType().name() == null ? "null" : clientInfo.getType().name();
            this.toDeviceId = clientInfo.getId();
        } else {
            this.to = "null";
            this.toDeviceId = "null";
        }
        this.by = sessionId;
        // Uses the connection IP and falls back to the access-point IP when it is null; fromSsid
        // below follows the same rule.
        this.selfIp = NetworkMonitor.getInstance().getConnectionIp() == null ?
                NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectionIp();
        this.targetIp = targetIp;
        this.fromSsid = NetworkMonitor.getInstance().getConnectionSsid() == null ?
                NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectionSsid();
        this.toSsid = targetSsid;
        this.toAppVersion = toAppVersion;
        // Integer division truncates: a start of 1000 and an end of 62500 give 61 seconds.
        this.duration = (endTime - startTime) / 1000;
        this.captureMode = MirrorManager.getInstance().isCaptureModeCodec() ? "codec" : "image";
        // Values are stored as strings: 0.85f becomes "0.85", true becomes "1", and 30 seconds
        // becomes "30s".
        this.batteryLevel = batteryLevel + "";
        this.isCharging = isCharging ? "1" : "0";
        this.sleepTime = autoSleepSeconds + "s";
        this.notificationBar = NotificationManagerCompat.from(MirrorApplication.getInstance()).areNotificationsEnabled() ? "1" : "0";
        this.floatView = MirrorManager.getInstance().isFloatViewEnabled() ? "1" : "0";
        this.autoImageQuality = autoImageQuality;
    }

    /**
     * In this shorter report, to is the local MirrorManager device name and by is empty. Target
     * IP, target SSID, app version, battery, sleep, notification and float-view fields stay null,
     * and autoImageQuality stays 0.
     */
    public MirrorSessionReport(Long startTime, Long endTime, String sound) {
        this.sessionId = MirrorApplication.getInstance().getInstanceId();
        this.startTime = TimeUtil.formatDate(startTime, "yyyy/MM/dd HH:mm:ss");
        this.endTime = TimeUtil.formatDate(endTime, "yyyy/MM/dd HH:mm:ss");
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.fromDeviceId = MirrorApplication.getInstance().getDeviceUuid();
        this.to = MirrorManager.getInstance().getDeviceName();
        this.by = "";
        this.duration = (endTime - startTime) / 1000;
        this.sound = sound;
        this.selfIp = NetworkMonitor.getInstance().getConnectionIp() == null ?
                NetworkMonitor.getInstance().getApIp() : NetworkMonitor.getInstance().getConnectionIp();
        this.fromSsid = NetworkMonitor.getInstance().getConnectionSsid() == null ?
                NetworkMonitor.getInstance().getApSsid() : NetworkMonitor.getInstance().getConnectionSsid();
        this.captureMode = MirrorManager.getInstance().isCaptureModeCodec() ? "codec" : "image";
    }

    /**
     * The full constructor never sets sound, so this is the only way to fill it on that path.
     */
    public void setSound(String sound) {
        this.sound = sound;
    }

    public String toJson() {
        return JsonUtils.toJson(this);
    }
}
