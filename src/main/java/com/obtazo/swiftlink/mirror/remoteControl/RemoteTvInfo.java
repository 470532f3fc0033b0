/*
 * Holds a remote TV's display name and IP address, and can look up the TV's device id over HTTP.
 * Equality and hashing use the IP alone, so one TV seen twice under different names counts as one
 * entry in hash-based collections. An instance with a null or empty IP is never equal to another
 * one. The device id stays empty until fetchDeviceId succeeds, and getDeviceId returns a
 * placeholder string until then.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.filetransfer.NetRequestUtil;

import android.text.TextUtils;
import android.util.Log;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.entity.ClientInfo;

public class RemoteTvInfo {

    private String name;
    private String ip;
    /**
     * Set only by fetchDeviceId; stays null when the lookup fails.
     */
    private String deviceId;

    public RemoteTvInfo(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }

    public String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) return "unknow";
        return deviceId;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof RemoteTvInfo)) return false;
        if (TextUtils.isEmpty(this.ip)) return false;

        RemoteTvInfo remoteTV = (RemoteTvInfo) obj;
        if (TextUtils.isEmpty(remoteTV.getIp())) return false;

        return this.ip.equals(remoteTV.getIp());
    }

    @Override
    public int hashCode() {
        // A null IP and an empty IP both hash to 0, which matches the equals rule where neither is
        // equal to anything.
        return ip == null ? 0 : ip.hashCode();
    }

    public void fetchDeviceId() {
        if (TextUtils.isEmpty(this.ip)) return;
        // The call returns its result directly, so this method blocks the calling thread until the
        // request on port 6001 finishes or gives up.
        NetRequestResult result = NetRequestUtil.requestGetWithTimeout("http://" + this.ip + ":6001", null, 1, false, false, 2000);
        // deviceId changes only when the network result is Ok, a response is present and its code
        // is 0; any other outcome keeps the previous value.
        if (result.netError == NetErrorType.Ok && result.serverResponse != null) {
            if (result.serverResponse.code == 0) {
                try {
                    ClientInfo deviceInfo = JsonUtil.fromJson(result.serverResponse.result, ClientInfo.class);
                    if (deviceInfo != null) {
                        this.deviceId = deviceInfo.deviceId;
                    }
                } catch (Exception e) {
                    Log.d("RemoteTVInfo", "tryToGetDeviceId -> error : " + e.toString());
                }
            }
        }
    }

    @Override
    public String toString() {
        return "RemoteTVInfo{" +
                "IP='" + ip + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
