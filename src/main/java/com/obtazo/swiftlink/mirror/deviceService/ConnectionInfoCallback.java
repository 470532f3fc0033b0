/*
 * Handles the reply to a UPnP GetConnectionInfo action sent to one receiver. On success the base
 * class turns the action output into a TargetInfo and calls handleInfo. handleInfo replaces a
 * multi-address IP with the host the device was discovered on, attaches the info, appends the
 * device to the owning service's list, notifies the listener and saves the device, refreshing its
 * pair record when the id is already paired. On failure the device is only logged and never
 * listed.
 */
package com.obtazo.swiftlink.mirror.deviceService;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.Service;

class ConnectionInfoCallback extends DeviceSearchService.ActionCallbackBase {
    final TargetDeviceInfo targetDeviceInfo;
    final DeviceSearchService deviceSearchService;

    ConnectionInfoCallback(DeviceSearchService service, Service tvServiceType, String getConnectionInfo, TargetDeviceInfo deviceInfo) {
        // ActionCallbackBase is an inner class of DeviceSearchService, so its constructor needs an
        // enclosing instance; the qualified super call supplies the given service.
        service.super(tvServiceType, getConnectionInfo);
        this.deviceSearchService = service;
        this.targetDeviceInfo = deviceInfo;
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        // Nothing is added or reported on failure.
        DeviceSearchService.getLogger().error("get GetConnectionInfo failure " + "(null) " + this.targetDeviceInfo.getDevice().getDetails().getFriendlyName());
    }

    @Override
    public void handleInfo(ActionInvocation actionInvocation, TargetInfo targetInfo) {
        // An IP containing "|" is logged as several addresses. It is replaced by the host of the
        // descriptor URL for remote devices, or else the presentation URI. For example, "a|b"
        // becomes the host the device was reached on.
        if (targetInfo != null && targetInfo.getIp() != null && targetInfo.getIp().contains("|")) {
            if (targetDeviceInfo != null && targetDeviceInfo.getDevice() != null) {
                DeviceSearchService.getLogger().info("Update for multi IPs:" + targetInfo.getIp() + " deviceName:" + targetInfo.getName());
                Device device = targetDeviceInfo.getDevice();
                String newIp;
                if (device instanceof RemoteDevice) {
                    newIp = ((RemoteDevice) device).getIdentity().getDescriptorURL().getHost();
                } else {
                    newIp = device.getDetails().getPresentationURI().getHost();
                }
                targetInfo.setIp(newIp);
                DeviceSearchService.getLogger().info("Update for multi IPs to :" + targetInfo.getIp() + " deviceName:" + targetInfo.getName());
            }
        }
        targetDeviceInfo.setTargetInfo(targetInfo);
        targetInfo.CheckOnlineAndUpdateIP();
        DeviceSearchService.addDeviceToList(deviceSearchService, targetDeviceInfo);

        DeviceSearchService.getLogger().info("handleClient FriendlyName:" + targetDeviceInfo.getDeviceName() + " clientType:" + targetInfo.getClientType());

        if (DeviceSearchService.getListener() != null) DeviceSearchService.getListener().onTargetDeviceInfo(targetDeviceInfo);

        MirrorApplication.getInstance().saveSearchedDevice(targetDeviceInfo);
        // A failure while refreshing the pair record is only logged, so the save and the listener
        // call above still stand.
        try {
            if (MirrorApplication.getInstance().isPairedDevice(targetDeviceInfo.getId()))
                MirrorApplication.getInstance().setPairedDevice(targetDeviceInfo);
        } catch (Exception e) {
            DeviceSearchService.getLogger().info("change device name for paired device fail : " + e.getMessage());
        }
    }
}
