/*
 * Records a failed attempt to reach a receiver: the IP addresses and SSIDs of both sides, the
 * receiver, what triggered the attempt, the entry point and the target's app version. The
 * constructor fills every field and sets from to the Android client type name. Setters can replace
 * any value before toJson hands the object to JsonUtil, which writes the keys named in the
 * SerializedName annotations.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import java.io.Serializable;

public class EventUnableConnect implements Serializable {
    @SerializedName("from")
    private String from;                    // 发送端类型
    @SerializedName("to")
    private String to;                      // receiver
    @SerializedName("self_ip")
    private String selfIp;                 // 本机ip
    @SerializedName("target_ip")
    private String targetIp;               // 目标ip
    /**
     * This value goes out under the key form_ssid as annotated. Renaming the Java field leaves the
     * payload key unchanged, but editing the annotation changes what readers of the JSON must look
     * for.
     */
    @SerializedName("form_ssid")
    private String fromSsid;              // 本机 ssid
    @SerializedName("to_ssid")
    private String toSsid;                // 目标 ssid
    @SerializedName("entry_point")
    private String entryPoint;
    @SerializedName("target_app_version")
    private String targetVersion;
    @SerializedName("by")
    private String by;

    /**
     * Arguments come in a different order from the fields. Every one is a String, so swapped
     * arguments still compile and simply land in the wrong slot. appVersion fills targetVersion,
     * which is the version on the target side.
     */
    public EventUnableConnect(String selfIp, String targetIp, String fromSsid, String toSsid,
                              String to, String by, String appVersion, String entryPoint) {
        this.selfIp = selfIp;
        this.targetIp = targetIp;
        this.fromSsid = fromSsid;
        this.toSsid = toSsid;
        // from is not taken from the arguments; it is always the Android client type name unless
        // setFrom replaces it later.
        this.from = ScreenMirrorProto.ClientType.Android.name();
        this.to = to;
        this.by = by;
        this.targetVersion = appVersion;
        this.entryPoint = entryPoint;
    }

    public String getBy() {
        return by;
    }

    public String getEntryPoint() {
        return entryPoint;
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

    public void setEntryPoint(String entryPoint) {
        this.entryPoint = entryPoint;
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


    /**
     * Serialization reads the fields at call time, so changes made through setters after
     * construction appear in the JSON.
     */
    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
