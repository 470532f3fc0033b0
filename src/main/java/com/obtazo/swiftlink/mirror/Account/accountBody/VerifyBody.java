/*
 * Request payload naming this device as the source and another device as the target, written by
 * Gson under the annotated keys. The source ID and name are read from the application singleton at
 * construction and the platform defaults to 3, so only the target must be supplied. Each field can
 * be replaced through its setter before the payload is sent.
 */
package com.obtazo.swiftlink.mirror.Account.accountBody;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.io.Serializable;

public class VerifyBody implements Serializable {
    @SerializedName("sourceDeviceID")
    private String sourceDeviceID = MirrorApplication.getInstance().getUuid();
    @SerializedName("sourcePlatform")
    private int sourcePlatform = 3;
    @SerializedName("sourceDeviceName")
    private String sourceDeviceName = MirrorApplication.getInstance().getDeviceName();
    @SerializedName("targetDeviceID")
    private String targetDeviceID;

    public String getSourceDeviceID() {
        return sourceDeviceID;
    }

    public String getSourceDeviceName() {
        return sourceDeviceName;
    }

    public int getSourcePlatform() {
        return sourcePlatform;
    }

    public String getTargetDeviceID() {
        return targetDeviceID;
    }

    /**
     * The target ID is stored as given, and by default Gson leaves a null target out of its
     * output.
     */
    public VerifyBody(String targetDeviceID){
        this.targetDeviceID = targetDeviceID;
    }

    public void setSourceDeviceID(String sourceDeviceID){
        this.sourceDeviceID = sourceDeviceID;
    }

    public void setSourceDeviceName(String sourceDeviceName){
        this.sourceDeviceName = sourceDeviceName;
    }

    public void setSourcePlatform(int sourcePlatform){
        this.sourcePlatform = sourcePlatform;
    }

    public void setTargetDeviceID(String targetDeviceID){
        this.targetDeviceID = targetDeviceID;
    }

}
