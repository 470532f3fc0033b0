package com.obtazo.swiftlink.mirror.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the receiver's answer to a pair request that was agreed: the phone reads pair_result
 * (1 = agreed) and the receiver's id and name.
 */
public class AgreeInfo {
    @SerializedName("pair_result")
    public int pairResult;
    @SerializedName("Device-Id")
    public String deviceId;
    @SerializedName("Device-Name")
    public String deviceName;

    public AgreeInfo(int pairResult, String deviceId, String deviceName) {
        this.pairResult = pairResult;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }
}
