/*
 * Analytics payload for a pairing outcome, serialized to JSON by toJson. target defaults to the TV
 * client type, and the constructor sets target_version to the app version string.
 */
package com.obtazo.swiftlink.mirror.analytics.model;

import com.google.gson.annotations.SerializedName;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.util.JsonUtils;

import java.io.Serializable;

public class EventPairResult implements Serializable {
    @SerializedName("result")
    private String result;
    @SerializedName("target")
    private String target = ScreenMirrorProto.ClientType.TV.name();
    @SerializedName("target_version")
    private String targetVersion;
    @SerializedName("from")
    private String from;


    /**
     * from has no getter or setter, so it can only be set here.
     */
    public EventPairResult(String result, String from) {
        this.result = result;
        this.targetVersion = "5.0.46.3";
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
        return JsonUtils.toJson(this);
    }
}
