/*
 * Base for album tasks aimed at one remote device. The constructor copies the device's id, name,
 * first IP address and album service port from its TargetDeviceInfo, and subclasses build request
 * URLs from ip and port. Cancellation is a shared flag that subclasses check before starting work.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jupnp.model.meta.Device;

public abstract class RemoteTask {
    private TargetDeviceInfo mTargetDeviceInfo;

    protected String ip;
    protected String deviceId;
    private String deviceName;
    /**
     * Set by each constructor to the device's album service port; subclasses may replace it.
     */
    protected int port;
    /**
     * Set by cancel from any thread; the tasks in this package read it only at the start of run,
     * so cancelling later does not stop a request already sent.
     */
    protected AtomicBoolean mInterrupted = new AtomicBoolean(false);

    public RemoteTask(TargetDeviceInfo targetDeviceInfo) {
        mTargetDeviceInfo = targetDeviceInfo;
        TargetInfo targetInfo=mTargetDeviceInfo.getTargetInfo();
        deviceId = targetInfo.getId();
        // The target may report several addresses separated by '|'; use the first one
        ip =targetInfo.getIp().split("\\|")[0];

        deviceName = targetInfo.getName();
        port=mTargetDeviceInfo.getAlbumServicePort();
     }

    public void cancel() {
        mInterrupted.set(true);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    } 

    public String getHost() {
        if (TextUtils.isEmpty(getIPAddress()) || port <= 0) {
            return null;
        }
        return "http://" + getIPAddress() + ":" + port;
    }

    public String getIPAddress() {
        return ip;
    }

    public Device getUPNPDevice() {
        return mTargetDeviceInfo.getDevice();
    }

    public enum SettingType{
        unknown,
        duration,
        playmode
    }

}
