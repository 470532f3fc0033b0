/*
 * Wraps a discovered UPnP device, or a bare id, name and IP known without one, as a list entry
 * that also carries upload progress, online flag, service type, function and target info. The
 * constructors fill the id, name and IP from the device's UDN, friendly name and presentation or
 * descriptor URL. The equality checks then compare against the attached device when there is one
 * and fall back to the stored strings otherwise. Static helpers map a client type or a service
 * type to a DeviceFunction, and findServiceType picks the service to use when selecting the
 * device.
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

public class DeviceItem {
    private int drawableLeftResId;
    private Device mDevice;
    private String deviceAppId;
    private String deviceName;
    private String deviceId;
    private String devicePort;
    /**
     * Upload state and progress are only stored and returned here; nothing in this class updates
     * them.
     */
    private boolean isUploading;
    private float percent;
    /**
     * Set only by a constructor or setter, separate from isOnline(), which reports only whether a
     * Device is attached.
     */
    private boolean onLine;
    private ServiceType serviceType;
    private DeviceFunction deviceFunction;
    private TargetInfo targetInfo;
    private String deviceIp;

    /**
     * Builds an entry with no Device attached, so the id comparisons use deviceId and IP lookups
     * return null until an IP is set.
     */
    public DeviceItem(String deviceId, String deviceName) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    /**
     * The function string must match an enum constant name exactly; an unknown name is logged and
     * leaves deviceFunction null, as does a null argument.
     */
    public DeviceItem(String deviceId, String deviceName, String deviceIp, String deviceFunction) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.deviceIp = deviceIp;
        if (deviceFunction != null) {
            try {
                this.deviceFunction = DeviceFunction.valueOf(deviceFunction);
            } catch (Exception e) {
                Log.d("DeviceItem", e.toString());
            }

        } else {
            Log.d("DeviceItem", "deviceFunction is null");
        }

    }

    /**
     * A null device leaves every field at its default, including the icon. The IP comes from the
     * presentation URI host when the device has one, else from the descriptor URL host of a remote
     * identity, else stays null.
     */
    public DeviceItem(Device device) {
        if (null == device) {
            return;
        }
        this.mDevice = device;
        drawableLeftResId = R.drawable.digital_show;
        deviceId = mDevice.getIdentity().getUdn().getIdentifierString();
        deviceName = mDevice.getDetails().getFriendlyName();
        if (mDevice.getDetails().getPresentationURI() != null) {
            deviceIp = mDevice.getDetails().getPresentationURI().getHost();
        } else if (mDevice.getIdentity() instanceof RemoteDeviceIdentity) {
            RemoteDeviceIdentity identity = (RemoteDeviceIdentity) mDevice.getIdentity();
            deviceIp = identity.getDescriptorURL().getHost();
        }
    }

    /**
     * These overloads all run the Device constructor first and then set one extra field, so that
     * field is set even when the device is null.
     */
    public DeviceItem(Device device, TargetInfo targetInfo) {
        this(device);
        this.targetInfo = targetInfo;
    }

    public DeviceItem(Device device, boolean isOnline) {
        this(device);
        this.onLine = isOnline;
    }

    public DeviceItem(Device device, ServiceType serviceType) {
        this(device);
        this.serviceType = serviceType;
    }

    public DeviceItem(Device device, DeviceFunction function) {
        this(device);
        this.deviceFunction = function;
    }

    /**
     * Returns MIRROR_FILE_TRANSFER for PC and MAC, MIRROR_ONLY for AppleTV, iOS and Android,
     * MIRROR_DIGITAL for TV, and null for any other type. The type must not be null, since equals
     * is called on it.
     */
    public static DeviceFunction getFunction(ScreenMirrorProto.ClientType type) {
        if (type.equals(ScreenMirrorProto.ClientType.PC) || type.equals(ScreenMirrorProto.ClientType.MAC))
            return DeviceFunction.MIRROR_FILE_TRANSFER;
        if (type.equals(ScreenMirrorProto.ClientType.AppleTV) || type.equals(ScreenMirrorProto.ClientType.iOS) || type.equals(ScreenMirrorProto.ClientType.Android))
            return DeviceFunction.MIRROR_ONLY;
        if (type.equals(ScreenMirrorProto.ClientType.TV))
            return DeviceFunction.MIRROR_DIGITAL;
        return null;
    }

    /**
     * Only the file transfer and digital album types map to a function; the mirror and AV
     * transport types return null, as does any unknown type. A null type throws on the first
     * equals.
     */
    public static DeviceFunction getFunctionByServiceType(ServiceType type) {
        if (type.equals(DlnaManager.mirrorServiceType)) {
            return null;
        } else if (type.equals(DlnaManager.fileTransferType)) {
            return DeviceFunction.MIRROR_FILE_TRANSFER;
        } else if (type.equals(DlnaManager.avTransportType)) {
            return null;
        } else if (type.equals(DlnaManager.digitalAlbumType)) {
            return DeviceFunction.MIRROR_DIGITAL;
        }
        return null;
    }

    /**
     * Remote devices answer with the descriptor URL host, and other devices with the presentation
     * URI host. A null device, or one without details or presentation URI, gives null.
     */
    private String getIp(Device device) {
        if (device instanceof RemoteDevice) {
            RemoteDeviceIdentity identity = (RemoteDeviceIdentity) device.getIdentity();
            return identity.getDescriptorURL().getHost();
        } else {
            if (device != null && device.getDetails() != null &&
                    device.getDetails().getPresentationURI() != null) {
                return device.getDetails().getPresentationURI().getHost();
            }
        }
        return null;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setUploading(boolean uploading) {
        isUploading = uploading;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device mDevice) {
        this.mDevice = mDevice;
    }

    public int getDrawableLeftResId() {
        return drawableLeftResId;
    }

    public void setDrawableLeftResId(int drawableLeftResId) {
        this.drawableLeftResId = drawableLeftResId;
    }

    /**
     * Fills an empty stored name from the attached device's friendly name and keeps it, so later
     * calls return the cached value even if the device changes.
     */
    public String getDeviceName() {
        if (TextUtils.isEmpty(deviceName) && mDevice != null) {
            deviceName = mDevice.getDetails().getFriendlyName();
        }
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Unlike getDeviceName, always prefers the live friendly name of an attached device and does
     * not cache it; with no device, an empty stored name gives null.
     */
    public String getTitle() {
        if (null != mDevice) {
            return mDevice.getDetails().getFriendlyName();
        } else {
            if (!TextUtils.isEmpty(deviceName)) {
                return deviceName;
            } else {
                return null;
            }
        }
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * UDN identifier strings are compared ignoring case. The stored deviceId is used only when no
     * Device is attached; with neither an id nor a device the result is false.
     */
    public boolean isEqual(Device sourceDevice) {
        if (sourceDevice == null)
            return false;
        if (!TextUtils.isEmpty(deviceId) && mDevice == null) {
            return deviceId.equalsIgnoreCase(sourceDevice.getIdentity().getUdn().getIdentifierString());
        }
        if (mDevice == null)
            return false;
        return mDevice.getIdentity().getUdn().getIdentifierString().equalsIgnoreCase(sourceDevice.getIdentity().getUdn().getIdentifierString());
    }

    /**
     * The stored IP is used when there is no attached device or it has no presentation URI.
     * Otherwise both hosts come from getIp and must match exactly, case included, and a null on
     * either side gives false.
     */
    public boolean isEqualIp(Device device) {
        if (device == null || device.getDetails() == null) {
            return false;
        }
        if (!TextUtils.isEmpty(deviceIp) && (mDevice == null || mDevice.getDetails().getPresentationURI() == null)) {
            return deviceIp.equalsIgnoreCase(getIp(device));
        }
        if (getIp(mDevice) != null && getIp(device) != null) {
            return getIp(mDevice).equals(getIp(device));
        }
        return false;
    }

    /**
     * Prefers the other entry's IP string, which may itself be read from its descriptor URL, over
     * comparing against its attached device.
     */
    public boolean isEqualIp(DeviceItem other) {
        if (other.getDeviceIp() != null) {
            return isEqualIp(other.getDeviceIp());
        }
        if (other.getDevice() != null) {
            return isEqualIp(other.getDevice());
        }
        return false;
    }

    /**
     * Same rule as the Device overload: the stored id is compared only when no Device is attached,
     * and an empty argument is never equal.
     */
    public boolean isEqual(String id) {
        if (TextUtils.isEmpty(id))
            return false;
        if (!TextUtils.isEmpty(deviceId) && mDevice == null) {
            return deviceId.equalsIgnoreCase(id);
        }
        if (mDevice == null)
            return false;
        return mDevice.getIdentity().getUdn().getIdentifierString().equalsIgnoreCase(id);
    }

    /**
     * With an attached device that has a presentation URI, only that URI's host is compared,
     * ignoring case, and the stored IP is not consulted.
     */
    public boolean isEqualIp(String ip) {
        if (TextUtils.isEmpty(ip))
            return false;
        if (!TextUtils.isEmpty(deviceIp) && (mDevice == null || mDevice.getDetails().getPresentationURI() == null)) {
            return deviceIp.equalsIgnoreCase(ip);
        }
        if (mDevice == null || mDevice.getDetails().getPresentationURI() == null)
            return false;
        if (mDevice.getDetails().getPresentationURI().getHost() == null)
            return false;
        if (mDevice.getDetails().getPresentationURI().getHost() == null)
            return false;
        return mDevice.getDetails().getPresentationURI().getHost().equalsIgnoreCase(ip);
    }

    /**
     * A stored IP wins. Otherwise a remote device's descriptor URL host is cached into deviceIp
     * and returned, and a device without a remote identity gives null.
     */
    public String getDeviceIp() {
        if (this.deviceIp != null) {
            return deviceIp;
        }

        if (mDevice != null && mDevice.getIdentity() instanceof RemoteDeviceIdentity) {
            RemoteDeviceIdentity identity = (RemoteDeviceIdentity) mDevice.getIdentity();
            deviceIp = identity.getDescriptorURL().getHost();
            return identity.getDescriptorURL().getHost();
        }
        return null;
    }

    public boolean isOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public DeviceFunction getDeviceFunction() {
        return deviceFunction;
    }

    public void setDeviceFunction(DeviceFunction deviceFunction) {
        this.deviceFunction = deviceFunction;
    }

    /**
     * True exactly when a Device is attached, regardless of the onLine flag.
     */
    public boolean isOnline() {
        if (null != mDevice) {
            return true;
        } else {
            return false;
        }
    }

    public String getDeviceAppId() {
        return deviceAppId;
    }

    public void setDeviceAppId(String deviceAppId) {
        this.deviceAppId = deviceAppId;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public String getDevicePort() {
        return devicePort;
    }

    public void setDevicePort(String devicePort) {
        this.devicePort = devicePort;
    }

    /**
     * The TV service wins whenever the device offers it, then the requested default type. For
     * example, a device offering both TV and digital album services returns the TV type even when
     * digital album is requested. With no device, or neither service offered, the file transfer
     * type is returned.
     */
    public ServiceType findServiceType(ServiceType defaultServiceType) {
        if (getDevice() != null) {
            if (getDevice().findService(DlnaManager.tvServiceType) != null) {
                return DlnaManager.tvServiceType;
            }
            for (Service service : getDevice().findServices()) {
                if (service.getServiceType().equals(defaultServiceType)) {
                    return service.getServiceType();
                }
            }
        }
        return DlnaManager.fileTransferType;
    }

    public TargetInfo getTargetInfo() {
        return targetInfo;
    }

    public void setTargetInfo(TargetInfo targetInfo) {
        this.targetInfo = targetInfo;
    }

    /**
     * Leaves out deviceAppId, devicePort and targetInfo.
     */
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

    public static enum DeviceFunction {
        MIRROR_FILE_TRANSFER,
        MIRROR_DIGITAL,
        MIRROR_ONLY
    }
}
