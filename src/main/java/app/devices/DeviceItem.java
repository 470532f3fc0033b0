/*
 * Wraps one discovered device for the selector list, forwarding its fields from the wrapped
 * TargetDeviceInfo and adding two UI flags. With no device wrapped, the string getters return an
 * empty string, getTargetInfo returns null and getClientType returns UNRECOGNIZED.
 */
package app.devices;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

public class DeviceItem {

    private TargetDeviceInfo deviceInfo;
    /**
     * Drives the row's check icon.
     */
    private boolean selected;
    /**
     * Read by DeviceDiffCallback to decide whether the row must be rebound; the adapter sets it on
     * build or reselection and clears it after a full bind.
     */
    private boolean changed;

    public DeviceItem(TargetDeviceInfo device, boolean selected, boolean changed) {
        this.deviceInfo = device;
        this.selected = selected;
        this.changed = changed;
    }

    public ScreenMirrorProto.ClientType getClientType() {
        if (deviceInfo == null) {
            return ScreenMirrorProto.ClientType.UNRECOGNIZED;
        }
        return deviceInfo.getClientType();
    }

    public String getName() {
        if(deviceInfo == null) {
            return "";
        }
        return deviceInfo.getDeviceName();
    }

    public String getId() {
        if(deviceInfo == null) {
            return "";
        }
        return deviceInfo.getId();
    }

    public String getIp() {
        if(deviceInfo == null) {
            return "";
        }
        return deviceInfo.getIp();
    }

    public TargetDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public TargetInfo getTargetInfo() {
        if(deviceInfo == null) {
            return null;
        }
        return deviceInfo.getTargetInfo();
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

}
