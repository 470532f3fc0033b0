/*
 * Records a play request for a URL with its success flag and the application's instance id, and
 * serializes them to JSON through JsonUtil.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventPlayYoutube implements Serializable {

    /**
     * Package-private no-argument constructor that leaves all three fields null; code outside this
     * package must use the two-argument constructor.
     */
    EventPlayYoutube(){}

    @SerializedName("session_id")
    private String sessionId;

    @SerializedName("url")
    private String url;

    @SerializedName("success")
    private String success;

    public EventPlayYoutube(String url, String success) {
        // Session id is read from the application at construction, the same getInstanceId source
        // the other event classes use for session_id.
        this.sessionId = MirrorApplication.getInstance().getInstanceId();
        this.url = url;
        this.success = success;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSuccess() {
        return success;
    }

    public String getUrl() {
        return url;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
