/*
 * Adds a millisecond timestamp and an uppercase MD5 hex digest to the source and target payload,
 * with all fields written by Gson under the annotated keys. The digest covers the source device ID
 * joined to the timestamp and is computed once, in the constructor.
 */
package com.obtazo.swiftlink.mirror.Account.accountBody;

import app.util.EncodeUtil;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.Locale;

public class VerifyBodyEncrypt {
    @SerializedName("sourceDeviceID")
    private String sourceDeviceID = MirrorApplication.getInstance().getUuid();
    @SerializedName("sourcePlatform")
    private int sourcePlatform = 3;
    @SerializedName("sourceDeviceName")
    private String sourceDeviceName = MirrorApplication.getInstance().getDeviceName();
    @SerializedName("targetDeviceID")
    private String targetDeviceID;
    @SerializedName("clientDateMS")
    private Long clientDateMS;
    @SerializedName("md5")
    private String mD5 ;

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
     * Initializers have already set sourceDeviceID, so for ID "abc" at 1234 ms the hashed text is
     * "abc==1234". Locale.ROOT keeps the uppercasing of the hex digits the same whatever the
     * device locale is.
     */
    public VerifyBodyEncrypt(String targetDeviceID){
        this.targetDeviceID = targetDeviceID;
        clientDateMS = System.currentTimeMillis();

        mD5 = EncodeUtil.md5(sourceDeviceID +"==" + clientDateMS).toUpperCase(Locale.ROOT);
    }

    /**
     * Changing the ID here does not recompute mD5, which still covers the ID read at construction.
     */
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


    public String getmD5() {
        return mD5;
    }


}
