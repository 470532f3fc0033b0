/*
 * Holds one device entry, built either from a jupnp Device (id from its UDN, name from its
 * friendly name, IP from the presentation URI host or else the descriptor URL host) or from plain
 * id, name and IP strings. getDeviceIp and getDeviceName fill missing fields lazily from the
 * Device and keep the filled value. The isEqual and isEqualIp methods compare the stored strings
 * when no Device is attached and the Device's UDN or host otherwise. getFunction maps a client
 * type to the DeviceFunction category.
 */
package com.obtazo.swiftlink.mirror.entity.gallery;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;

import dlna.DlnaManager;

/**
 *DeviceItem: include device <BR>
 *  ---> DlnaDevice <BR>
 *  ---> deviceName <BR>
 *  ---> deviceId <BR>
 *  ---> deviceIp <BR>
 *  ---> deviceFunction <BR>
 */
public class SearchDeviceItem {

    /**
     * Set to the device icon only by the Device constructor; string-built entries keep 0 unless
     * set later.
     */
    private int drawableLeftResId;
    private Device mDevice;
    private ServiceType serviceType;
    private DeviceFunction deviceFunction;
    private String deviceName;
    private String deviceId;
    private boolean isUploading;
    private float percent;
    /**
     * Set only by a constructor or setOnLine and read by isOnLine; independent of isOnline, which
     * checks whether a Device is attached.
     */
    private boolean onLine;
    private String deviceIp;
    private String devicePort;
    private String deviceAppId;
    /**
     * Either the raw int passed to a constructor or the ordinal of the client type from
     * setTargetInfo.
     */
    private int mClientType;
    private TargetInfo targetInfo;

    public static enum DeviceFunction {
        MIRROR_FILE_TRANSFER, MIRROR_DIGITAL, MIRROR_ONLY, NONE
    }

    public SearchDeviceItem(Device device) {
        super();
        // A null device leaves every field at its default, so later getters return null or 0.
        if (device==null) return;
        mDevice = device;
        drawableLeftResId = R.mipmap.device_item_icon;
        // The device must have an identity with a UDN and non-null details here.
        deviceId = device.getIdentity().getUdn().getIdentifierString();
        deviceName = device.getDetails().getFriendlyName();
        // The presentation URI host is preferred; without one, only a remote identity supplies an
        // IP, so a local device without a presentation URI keeps a null IP.
        if (device.getDetails().getPresentationURI() != null) {
            deviceIp = device.getDetails().getPresentationURI().getHost();
        } else {
            if (device.getIdentity() instanceof RemoteDeviceIdentity)
                deviceIp = ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost();
        }
        
        
    }

    public SearchDeviceItem(Device device, boolean onLine) {
        this(device);
        this.onLine = onLine;
    }

    public SearchDeviceItem(Device device, ServiceType serviceType) {
        this(device);
        this.serviceType = serviceType;
    }

    public SearchDeviceItem(Device device,TargetInfo targetInfo) {
        this(device);
        this.targetInfo = targetInfo;
    }

    public SearchDeviceItem(Device device, DeviceFunction function, int clientType) {
        this(device);
        this.mClientType = clientType;
        deviceFunction = function;
    }
    public SearchDeviceItem(String deviceId, String deviceName) {
        super();
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public SearchDeviceItem(String id, String name, String ip, String func) {
        // String-built entries without a type get client type 0.
        this(id, name, ip, func, 0);
    }

    public SearchDeviceItem(String id, String name, String ip, String func, int type) {
        this.mClientType = type;
        deviceName = name;
        deviceId = id;
        deviceIp = ip;
        if (func != null) {
            try {
                // valueOf needs the exact constant name, such as "MIRROR_ONLY"; any other name is
                // logged and leaves deviceFunction null.
                deviceFunction = DeviceFunction.valueOf(func);
            } catch (Exception e) {
                Log.d("DeviceItem", e.toString());
            }
        } else {
            Log.d("DeviceItem", "deviceFunction is null");
        }

    }

    /**
     * Starts from DlnaManager.tvServiceType and keeps it when the device offers that service;
     * otherwise it scans the device's services for one equal to defaultServiceType. If none
     * matches, or no device is attached, tvServiceType is still returned, so defaultServiceType
     * comes back only when the device actually offers it.
     */
    public ServiceType findServiceType(ServiceType defaultServiceType) {
        ServiceType serviceType = DlnaManager.tvServiceType;
        if (getDevice() != null) {
            if (getDevice().findService(DlnaManager.tvServiceType) != null) {
                serviceType = DlnaManager.tvServiceType;
            } else {
                for (Service deviceService : getDevice().findServices()) {
                    if (deviceService.getServiceType().equals(defaultServiceType)) {
                        serviceType = deviceService.getServiceType();
                        break;
                    }
                }
            }
        }
        return serviceType;
    }

    public int getClientType() {
        return mClientType;
    }

    public Device getDevice() {
        return mDevice;
    }

    public String getDeviceAppId() {
        return deviceAppId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The descriptor URL host is computed once and cached in deviceIp; this path needs a remote
     * identity on the attached device.
     */
    public String getDeviceIp() {
        if (deviceIp != null)
            return deviceIp;
        if (mDevice != null) {
            deviceIp = ((RemoteDeviceIdentity) mDevice.getIdentity()).getDescriptorURL().getHost();
            return ((RemoteDeviceIdentity) mDevice.getIdentity()).getDescriptorURL().getHost();
        }
        return null;

    }

    /**
     * An empty stored name is replaced by the friendly name and kept for later calls.
     */
    public String getDeviceName() {
        if (TextUtils.isEmpty(deviceName)) {
            if (mDevice != null) {
                deviceName = mDevice.getDetails().getFriendlyName();
            }
        }
        return deviceName;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public int getDrawableLeftResId() {
        return drawableLeftResId;
    }

    public float getPercent() {
        return percent;
    }

    public TargetInfo getTargetInfo() {
        return targetInfo;
    }
    
    /**
     * Unlike getDeviceName, the attached device's friendly name takes priority over the stored
     * name.
     */
    public String getTitle() {
        if (mDevice != null) {
           return  mDevice.getDetails().getFriendlyName();
        }
        if (!TextUtils.isEmpty(deviceName)) {
            return deviceName;
        }
        return null;
    }

    /**
     * Remote devices use the descriptor URL host; other devices use the presentation URI host. A
     * null device fails the instanceof test and reaches the null check.
     */
    private String getIp(Device device) {
        if (device instanceof RemoteDevice) {
            return ((RemoteDeviceIdentity) device.getIdentity()).getDescriptorURL().getHost();
        }
        if (device == null) return null;
        if (device.getDetails() != null && device.getDetails().getPresentationURI() != null)
            return device.getDetails().getPresentationURI().getHost();

        return null;
    }

    /**
     * When only an id string is stored, it is matched case-insensitively against the other
     * device's UDN; otherwise the two UDN identifier strings are compared. With an empty id, a
     * Device must be attached.
     */
    public boolean isEqual(Device device) {
        if (device == null)
            return false;
        if (!TextUtils.isEmpty(deviceId) && mDevice == null)
            return deviceId.equalsIgnoreCase(device.getIdentity().getUdn().getIdentifierString());
        return mDevice.getIdentity().getUdn().getIdentifierString()
                .equalsIgnoreCase(device.getIdentity().getUdn().getIdentifierString());
    }

    /**
     * Same rule as the Device overload, matching against a plain id; an empty argument gives
     * false.
     */
    public boolean isEqual(String id) {
        if (TextUtils.isEmpty(id)) return false;
        if (!TextUtils.isEmpty(deviceId) && mDevice == null)
            return deviceId.equalsIgnoreCase(id);
        return mDevice.getIdentity().getUdn().getIdentifierString().equalsIgnoreCase(id);
    }

    /**
     * Only a candidate without a presentation URI is compared: the stored IP is used when this
     * entry has no device or no presentation URI, otherwise the hosts from getIp on both devices
     * must be equal. A candidate that has a presentation URI yields false.
     */
    public boolean isEqualIp(Device device) {
        if (device == null)
            return false;
        if (device.getDetails().getPresentationURI() == null) {
            if (!TextUtils.isEmpty(deviceIp) && (mDevice == null || mDevice.getDetails().getPresentationURI() == null ))
                return deviceIp.equalsIgnoreCase(getIp(device));
            if ((getIp(mDevice) == null) || (getIp(device) == null)) return false;
            return getIp(mDevice).equals(getIp(device));
                
        }
        return false;

    }

    /**
     * The item's IP string is preferred (getDeviceIp may derive it from its device); its Device is
     * used only when no IP is available.
     */
    public boolean isEqualIp(SearchDeviceItem item) {
        if (item.getDeviceIp() != null) return isEqualIp(item.getDeviceIp());
        if (item.getDevice() != null) return isEqualIp(item.getDevice());
        return false;
    }

    /**
     * The stored IP is used when there is no device or the device lacks a presentation URI;
     * otherwise the presentation URI host is compared case-insensitively.
     */
    public boolean isEqualIp(String ip) {
        if (TextUtils.isEmpty(ip))
            return false;
        if (!TextUtils.isEmpty(deviceIp) && ( mDevice == null|| mDevice.getDetails().getPresentationURI() == null ) )
            return deviceIp.equalsIgnoreCase(ip);
        if (mDevice == null || mDevice.getDetails().getPresentationURI() == null)
            return false;
        if (mDevice.getDetails().getPresentationURI().getHost() == null)
            return false;
        return mDevice.getDetails().getPresentationURI().getHost().equalsIgnoreCase(ip);
    }

    public boolean isOnLine() {
        return onLine;
    }
    
    public boolean isOnline() {
        return mDevice!= null;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public void setDeviceAppId(String id) {
        deviceAppId = id;
    }

    public void setDeviceId(String id) {
        deviceId = id;
    }

    public void setDeviceIp(String ip) {
        deviceIp = ip;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public void setDevicePort(String port) {
        devicePort = port;
    }

    public void setDrawableLeftResId(int leftResId) {
        drawableLeftResId = leftResId;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    /**
     * targetInfo must be non-null, since its client type ordinal is copied into mClientType.
     */
    public void setTargetInfo(TargetInfo targetInfo) {
        this.targetInfo = targetInfo;
        this.mClientType = targetInfo.getClientType().ordinal();
    }

    public void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    @Override
    public String toString() {
        return "DeviceItem{" +
                "drawableLeftResId=" + drawableLeftResId +
                ", mDevice=" + mDevice +
                ", deviceName='" + deviceName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", isUploading=" + isUploading +
                ", percent=" + percent +
                ", onLine=" + onLine +
                ", serviceType=" + serviceType +
                ", deviceFunction=" + deviceFunction +
                ", deviceIp='" + deviceIp + '\'' +
                '}';
    }

    /**
     * clientType must be non-null. PC and MAC map to MIRROR_FILE_TRANSFER, AppleTV, iOS and
     * Android to MIRROR_ONLY, and TV to MIRROR_DIGITAL; any other type returns null rather than
     * NONE.
     */
    public static DeviceFunction getFunction(ScreenMirrorProto.ClientType clientType) {
        if (clientType.equals(ScreenMirrorProto.ClientType.PC) || clientType.equals(ScreenMirrorProto.ClientType.MAC)) {
            return DeviceFunction.MIRROR_FILE_TRANSFER;
        } else if (clientType.equals(ScreenMirrorProto.ClientType.AppleTV) || clientType.equals(ScreenMirrorProto.ClientType.iOS)
                || clientType.equals(ScreenMirrorProto.ClientType.Android)) {
            return DeviceFunction.MIRROR_ONLY;
        } else if (clientType.equals(ScreenMirrorProto.ClientType.TV)) {
            return DeviceFunction.MIRROR_DIGITAL;
        }
        return null; 
    }  

}
