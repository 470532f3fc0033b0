/*
 * Holds the outcome of a pairing attempt with the target type and version and, for one
 * constructor, where the attempt began, and serializes them with toJson through JsonUtil.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventPairResult implements Serializable {

    @SerializedName("target")
    private String target;

    @SerializedName("target_version")
    private String targetVersion;

    @SerializedName("result")
    private String result;

    @SerializedName("from")
    private String from; //string

    /**
     * Leaves from null; only this constructor takes the target and its version from the caller.
     */
    public EventPairResult(String target, String result, String targetVersion) {
        this.target = target;
        this.result = result;
        this.targetVersion = targetVersion;
    }

    /**
     * Fixes target to the TV client type name and targetVersion to the hard-coded version string;
     * only this constructor sets from.
     */
    public EventPairResult(String result, String from) {
        this.target = ScreenMirrorProto.ClientType.TV.name();
        this.result = result;
        this.targetVersion = "6.2.13.11";
        this.from = from;
    }

    public String getResult() {
        return result;
    }

    public String getTarget() {
        return target;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
