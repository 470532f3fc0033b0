/*
 * Records the details of a remote-controller connection (model, vendor, app version and device id)
 * and serializes them to JSON through JsonUtil under the snake_case keys from its SerializedName
 * annotations; all four fields are set once in the constructor and have no setters.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventRemoteControllerConnect implements Serializable {

    @SerializedName("model")
    private String model;
    @SerializedName("vendor")
    private String vendor;
    @SerializedName("app_version")
    private String app_version;
    @SerializedName("device_id")
    private String device_id;

    public EventRemoteControllerConnect(String model, String vendor, String app_version, String device_id) {
        this.model = model;
        this.vendor = vendor;
        this.app_version = app_version;
        this.device_id = device_id;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }

}
