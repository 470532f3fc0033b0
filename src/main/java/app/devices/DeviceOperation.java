/*
 * Queue entry pairing a device with a type code that the adapter's drainer tests through the three
 * checks below. Removal entries carry only an IP, and clear entries carry no device.
 */
package app.devices;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;

public class DeviceOperation {
    private TargetDeviceInfo device;
    private int operationType; // 1: ADD, 2: REMOVE, 3: CLEAR

    public DeviceOperation(TargetDeviceInfo deviceInfo, int operationType) {
        this.device = deviceInfo;
        this.operationType = operationType;

    }
    public TargetDeviceInfo getDeviceInfo() {
        return device;
    }

    public boolean isAddOperation() {
        return operationType == 1;
    }

    public boolean isClearOperation() {
        return operationType == 3;
    }

    public boolean isRemoveOperation() {
        return operationType == 2;
    }
}
