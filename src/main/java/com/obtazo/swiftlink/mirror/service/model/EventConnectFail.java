package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;
import app.config.NetworkManager;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import d2.c_2;

import java.io.Serializable;
import java.util.List;

/**
 * Connection-failure report. The private fields are set by the constructors and setters; callers
 * fill the public fields directly.
 */
public class EventConnectFail implements Serializable {
    /**
     * Both constructors stamp this into dataStructureVersion, so an instance built by either
     * reports 1 rather than the field default 0.
     */
    static final int LAST_DATA_STRUCTURE_VERSION = 1;

    @c_2("self_ip")
    private String selfIp;

    @c_2("target_ip")
    private String targetIp;

    @c_2("form_ssid")
    private String fromSsid;

    @c_2("to_ssid")
    private String toSsid;

    @c_2("from")
    private String from;

    @c_2("to")
    private String to;

    @c_2("by")
    private String by;

    @c_2("target_app_version")
    private String targetVersion;

    @c_2("target_device_id")
    private String targetDeviceId;

    @c_2("ips")
    public String ips;

    @c_2("port")
    public int port;

    @c_2("ips_count")
    public int ipsCount;

    @c_2("start_time_to_check_ips")
    public long startTimeToCheckIps;

    @c_2("end_time_to_check_ips")
    public long endTimeToCheckIps;

    @c_2("is_connected")
    public boolean isConnected;

    @c_2("last_action_name")
    public String lastActionName;

    @c_2("last_support_action_time")
    public String lastSupportActionName;

    @c_2("final_available_ip")
    public String finalAvailableIp;

    @c_2("final_socket_error")
    public int finalSocketError;

    @c_2("final_net_request_error")
    public int finalNetRequestError;


    @c_2("ap_ip")
    public String apIp;

    @c_2("ap_ssid")
    public String apSSID;

    @c_2("is_wifi_ap_enabled")
    public boolean isWifiApEnabled;

    @c_2("is_wifi_connected")
    public boolean isWifiConnected;

    @c_2("is_usb_connected")
    public boolean isUsbConnected;

    @c_2("net_type")
    public int networkType;

    /**
     * These timestamps start at 0, meaning not recorded.
     */
    @c_2("first_run_time")
    public long firstRunTime = 0;

    @c_2("first_connected_time")
    public long firstConnectedTime = 0;

    @c_2("last_connected_time")
    public long lastConnectedTime = 0;

    @c_2("first_retry_connect_time")
    public long firstRetryConnectTime = 0;

    @c_2("last_retry_connect_time")
    public long lastRetryConnectTime = 0;

    @c_2("first_send_package_time")
    public long firstSendPackageTime = 0;

    @c_2("last_send_package_time")
    public long lastSendPackageTime = 0;

    /**
     * These start null, not empty, so a list must be assigned before anything is added.
     */
    @c_2("all_check_ip_infos")
    public List<CheckIpInfo> listAllCheckIpInfos = null;

    @c_2("all_network_update_infos")
    public List<NetworkUpdateInfo> listAllNetworkUpdateInfo = null;

    @c_2("last_netword_update_info")
    public NetworkUpdateInfo mLastNetworkUpdateInfo = null;

    @c_2("last_ap_state")
    public int lastApState = 0;

    @c_2("last_set_ap_state_success")
    public boolean lastSetApStateSuccess = false;

    @c_2("data_structure_version")
    public int dataStructureVersion = 0;

    public String getBy() {
        return by;
    }

    public String getFrom() {
        return from;
    }

    public String getFromSsid() {
        return fromSsid;
    }

    public String getSelfIp() {
        return selfIp;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public String getTo() {
        return to;
    }

    public String getToSsid() {
        return toSsid;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromSsid(String fromSsid) {
        this.fromSsid = fromSsid;
    }

    public void setSelfIp(String selfIp) {
        this.selfIp = selfIp;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setToSsid(String toSsid) {
        this.toSsid = toSsid;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

    /**
     * from is always the Android client type, not a parameter; the other arguments are stored as
     * given.
     */
    public EventConnectFail(String selfIp, String targetIp, String fromSsid, String toSsid, String to, String by, String targetVersion, String targetDeviceId) {
        this.selfIp = selfIp;
        this.targetIp = targetIp;
        this.fromSsid = fromSsid;
        this.toSsid = toSsid;
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.to = to;
        this.by = by;
        this.targetVersion = targetVersion;
        this.targetDeviceId = targetDeviceId;
        this.dataStructureVersion = LAST_DATA_STRUCTURE_VERSION;
    }

    /**
     * Short form: only the two IPs and the current SSID are set. from, to, by, toSsid,
     * targetVersion and targetDeviceId stay null, and targetDeviceId has no setter to fill it
     * later.
     */
    public EventConnectFail(String selfIp, String targetIp) {
        this.selfIp = selfIp;
        this.targetIp = targetIp;
        // The SSID is read when the event is built, not when it is sent.
        this.fromSsid = NetworkManager.getInstance().getSsid();
        this.dataStructureVersion = LAST_DATA_STRUCTURE_VERSION;
    }

}
