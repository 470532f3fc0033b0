package com.obtazo.swiftlink.mirror.service.model;

import app.util.JsonUtil;

import W2.c_2;

import java.io.Serializable;

/**
 * Only key_code can be changed after construction; the other fields are fixed by the constructor.
 */
public class EventRemoteControllerClick implements Serializable {

    @c_2("key_code")
    private String key_code;
    @c_2("direction")
    private String direction;
    @c_2("app_name")
    private String app_name;
    @c_2("app_action")
    private String app_action;
    @c_2("result")
    private String result;

    public EventRemoteControllerClick(String key_code, String direction, String app_name, String app_action) {
        this.key_code = key_code;
        this.direction = direction;
        this.app_name = app_name;
        this.app_action = app_action;
        // The result always starts as "0", and no setter exists to change it.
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
