/*
 * Request payload carrying the device identity, a fixed platform code and a token, written by Gson
 * under the capitalized keys in the annotations. The device fields are read from the application
 * singleton when the object is built, so that singleton must already exist. Setters can override
 * any field before the payload is serialized.
 */
package com.obtazo.swiftlink.mirror.Account.accountBody;

import com.google.gson.annotations.SerializedName;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.io.Serializable;

public class LoginBody implements Serializable {
    @SerializedName("DeviceId")
    private String DeviceId = MirrorApplication.getInstance().getUuid();
    @SerializedName("Platform")
    private int Platform = 3;
    @SerializedName("DeviceName")
    private String DeviceName = MirrorApplication.getInstance().getDeviceName();

    public String getDeviceId() {
        return DeviceId;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public int getPlatform() {
        return Platform;
    }

    public String getToken() {
        return Token;
    }

    @SerializedName("Token")
    private String Token;

    /**
     * Field initializers have already run before this body, so only the token comes from the
     * caller.
     */
    public LoginBody(String token) {
       this.Token = token;
    }

    public void setDeviceId(String deviceID){
        this.DeviceId = deviceID;
    }

    public void setDeviceName(String deviceName){
        this.DeviceName = deviceName;
    }

    public void setPlatform(int platform){
        this.Platform = platform;
    }

    public void setToken(String token){
        this.Token = token;
    }
}
