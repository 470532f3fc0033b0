/*
 * Wraps a RenderTarget for listing, adding a selection flag and an optional IP. fromDevices builds
 * the list and marks as selected any entry whose target equals the application's current callback
 * target. Equality and hash code delegate to the wrapped target, so two wrappers of the same
 * target are equal and hash alike.
 */
package com.obtazo.swiftlink.mirror.entity;

import app.cast.RenderTarget;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceInfo {
    private RenderTarget device;
    private boolean isSelected;
    private String ip;
    private String name;

    public DeviceInfo(RenderTarget device) {
        this.device = device;
    }

    /**
     * Returns null for a null collection and an empty list for an empty one. Entries keep the
     * collection's iteration order.
     */
    public static ArrayList<DeviceInfo> fromDevices(Collection<RenderTarget> devices) {
        if (devices == null) {
            return null;
        }
        // The target is read once before the loop, so every entry compares against the same
        // target. When there is no current target, nothing is selected.
        RenderTarget selectedTarget = MirrorApplication.getInstance().getCallback();
        ArrayList<DeviceInfo> deviceInfos = new ArrayList<>();
        for (RenderTarget device : devices) {
            DeviceInfo deviceInfo = new DeviceInfo(device);
            if (selectedTarget != null && selectedTarget.equals(device)) {
                deviceInfo.setSelected(true);
            } else {
                deviceInfo.setSelected(false);
            }
            deviceInfos.add(deviceInfo);
        }
        return deviceInfos;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against another wrapper's target. Otherwise it hands o straight to the target's
        // equals, so a bare RenderTarget can also match.
        if (o instanceof DeviceInfo) {
            return this.device.equals(((DeviceInfo) o).device);
        }
        return this.device.equals(o);
    }

    public RenderTarget getDevice() {
        return this.device;
    }

    public String getIp() {
        return this.ip;
    }

    /**
     * The name comes from the wrapped target. ip is held separately and stays null until setIp is
     * called.
     */
    public String getName() {
        return this.device.getName();
    }

    @Override
    public int hashCode() {
        return this.device.hashCode();
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setDevice(RenderTarget device) {
        this.device = device;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }
}
