/*
 * Holds one remote-controller key press (key code, direction, app name and app action) and turns
 * it into JSON through JsonUtil, using the snake_case keys from its SerializedName annotations.
 */
package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EventRemoteControllerClick implements Serializable {

    @SerializedName("key_code")
    private String key_code;
    @SerializedName("direction")
    private String direction;
    @SerializedName("app_name")
    private String app_name;
    @SerializedName("app_action")
    private String app_action;
    @SerializedName("result")
    private String result;

    public EventRemoteControllerClick(String key_code, String direction, String app_name, String app_action) {
        this.key_code = key_code;
        this.direction = direction;
        this.app_name = app_name;
        this.app_action = app_action;
        // result is not a constructor argument and the class has no setter for it, so every
        // instance serializes result as "0".
        this.result = "0";
    }

    public String getKey_code() {
        return key_code;
    }

    public void setKey_code(String key_code) {
        this.key_code = key_code;
    }

    public String toJson() {
        return JsonUtil.toJson(this);
    }
}
