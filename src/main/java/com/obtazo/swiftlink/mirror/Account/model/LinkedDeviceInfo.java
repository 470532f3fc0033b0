package com.obtazo.swiftlink.mirror.Account.model;

import app.util.JsonUtil;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A device linked to the account, as listed by the account server. Platform codes 0 to 5 pick the
 * icon in LinkedDeviceActivity.
 */
public class LinkedDeviceInfo {
    @SerializedName("DeviceId")
    private String DeviceId;
    @SerializedName("DeviceName")
    private String DeviceName;
    @SerializedName("Platform")
    private int Platform;

    public static List<LinkedDeviceInfo> fromJson(String json) {
        return JsonUtil.fromJsonList(json, LinkedDeviceInfo.class);
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public int getPlatform() {
        return Platform;
    }
}
