/*
 * Builds a snapshot of a failed connection: the constructor fills this device's address from the
 * socket server, and the target address and network name from the network helper. toJson
 * serializes it under the annotated field names. Setters can overwrite the captured values before
 * serializing.
 */
package com.obtazo.swiftlink.mirror.tv.model;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.tv.util.JsonUtils;
import com.obtazo.swiftlink.mirror.tv.util.NetworkUtil;

import java.io.Serializable;

import app.request.SocketServer;

public class EventConnectFail implements Serializable{
    @SerializedName("self_ip")
    private String selfIp;

    @SerializedName("target_ip")
    private String targetIp;

    @SerializedName("ssid")
    private String ssid;

    @SerializedName("target_app_version")
    private String targetVersion = "5.0.46.3";

    public EventConnectFail() {
        selfIp = SocketServer.getClientAddress();
        // Falls back to the access point address when no connection address is known.
        targetIp = NetworkUtil.getInstance().getConnectionIp() == null ? NetworkUtil.getInstance().getApIp() : NetworkUtil.getInstance().getConnectionIp();
        ssid = NetworkUtil.getInstance().getApSsid();
    }

    public String getSelfIp() {
        return selfIp;
    }

    public String getSsid() {
        return ssid;
    }

    public String getTargetIp() {
        return targetIp;
    }

    public void setSelfIp(String selfIp) {
        this.selfIp = selfIp;

    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setTargetIp(String targetIp) {
        this.targetIp = targetIp;
    }

    public String toJson(){
        return JsonUtils.toJson(this);
    }
}
