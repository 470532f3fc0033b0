/*
 * Diagnostic record for a failed connection. Private fields with accessors hold both IPs, the
 * SSIDs, the endpoint types, the trigger and the target's version. Public fields hold IP probing
 * results, timing marks, access-point and network state, and histories of IP checks and network
 * updates. The full constructor fixes from as the Android client type. The two-argument
 * constructor reads the connected SSID from NetworkMonitor and leaves the rest for callers to fill
 * in. Both constructors stamp dataStructureVersion, overriding the field default of 0.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;
import app.util.NetworkMonitor;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EventConnectFail implements Serializable {
    /**
     * Stamped into every constructed record, so a change here changes the version reported by
     * every new event.
     */
    static final int LAST_DATA_STRUCTURE_VERSION = 1;

    @SerializedName("self_ip")
    private String selfIp;

    @SerializedName("target_ip")
    private String targetIp;

    /**
     * The key is spelled "form_ssid" exactly as written, and renaming it changes what receivers
     * get.
     */
    @SerializedName("form_ssid")
    private String fromSsid;

    @SerializedName("to_ssid")
    private String toSsid;

    @SerializedName("from")
    private String from;

    @SerializedName("to")
    private String to;

    @SerializedName("by")
    private String by;

    @SerializedName("target_app_version")
    private String targetVersion;

    /**
     * There is no getter or setter, so only the full constructor can set this value.
     */
    @SerializedName("target_device_id")
    private String targetDeviceId;

    /**
     * Public fields from here on are set directly by callers and have no accessors.
     */
    @SerializedName("ips")
    public String ips;

    @SerializedName("port")
    public int port;

    @SerializedName("ips_count")
    public int ipsCount;

    @SerializedName("start_time_to_check_ips")
    public long startTimeToCheckIps;

    @SerializedName("end_time_to_check_ips")
    public long endTimeToCheckIps;

    @SerializedName("is_connected")
    public boolean isConnected;

    @SerializedName("last_action_name")
    public String lastActionName;

    /**
     * A String stored under the key last_support_action_time.
     */
    @SerializedName("last_support_action_time")
    public String lastSupportActionName;

    @SerializedName("final_available_ip")
    public String finalAvailableIp;

    @SerializedName("final_socket_error")
    public int finalSocketError;

    @SerializedName("final_net_request_error")
    public int finalNetRequestError;


    @SerializedName("ap_ip")
    public String apIp;

    @SerializedName("ap_ssid")
    public String apSSID;

    @SerializedName("is_wifi_ap_enabled")
    public boolean isWifiApEnabled;

    @SerializedName("is_wifi_connected")
    public boolean isWifiConnected;

    @SerializedName("is_usb_connected")
    public boolean isUsbConnected;

    @SerializedName("net_type")
    public int networkType;

    /**
     * Timing marks stay 0 until a caller assigns them; this class fixes no unit for them.
     */
    @SerializedName("first_run_time")
    public long firstRunTime = 0;

    @SerializedName("first_connected_time")
    public long firstConnectedTime = 0;

    @SerializedName("last_connected_time")
    public long lastConnectedTime = 0;

    @SerializedName("first_retry_connect_time")
    public long firstRetryConnectTime = 0;

    @SerializedName("last_retry_connect_time")
    public long lastRetryConnectTime = 0;

    @SerializedName("first_send_package_time")
    public long firstSendPackageTime = 0;

    @SerializedName("last_send_package_time")
    public long lastSendPackageTime = 0;

    /**
     * These collections start as null, not empty, so code reading them must check for null.
     */
    @SerializedName("all_check_ip_infos")
    public List<CheckIpInfo> listAllCheckIpInfos = null;

    @SerializedName("all_network_update_infos")
    public List<NetworkUpdateInfo> listAllNetworkUpdateInfo = null;

    @SerializedName("last_netword_update_info")
    public NetworkUpdateInfo mLastNetworkUpdateInfo = null;

    /**
     * lastApState starts at 0 and lastSetApStateSuccess at false until a caller records an
     * access-point state change.
     */
    @SerializedName("last_ap_state")
    public int lastApState = 0;

    @SerializedName("last_set_ap_state_success")
    public boolean lastSetApStateSuccess = false;

    @SerializedName("data_structure_version")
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

    public EventConnectFail(String selfIp, String targetIp, String fromSsid, String toSsid, String to, String by, String targetVersion, String targetDeviceId) {
        this.selfIp = selfIp;
        this.targetIp = targetIp;
        this.fromSsid = fromSsid;
        this.toSsid = toSsid;
        // In this constructor from is always the Android client type's enum name. The two-argument
        // constructor leaves from null.
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.to = to;
        this.by = by;
        this.targetVersion = targetVersion;
        this.targetDeviceId = targetDeviceId;
        this.dataStructureVersion = LAST_DATA_STRUCTURE_VERSION;
    }

    public EventConnectFail(String selfIp, String targetIp) {
        this.selfIp = selfIp;
        this.targetIp = targetIp;
        // The SSID is read once, at construction. toSsid, to, by, targetVersion and targetDeviceId
        // stay null unless setters or direct assignment fill them.
        this.fromSsid = NetworkMonitor.getInstance().getConnectedSsid();
        this.dataStructureVersion = LAST_DATA_STRUCTURE_VERSION;
    }

}
