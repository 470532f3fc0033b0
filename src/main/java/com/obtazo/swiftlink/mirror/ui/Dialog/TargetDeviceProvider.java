package com.obtazo.swiftlink.mirror.ui.Dialog;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;

/**
 * 目标设备提供者接口
 */
public interface TargetDeviceProvider {
    /**
     * 获取目标设备信息
     *
     * @return 目标设备信息
     */
    TargetDeviceInfo getTargetDevice();
}
