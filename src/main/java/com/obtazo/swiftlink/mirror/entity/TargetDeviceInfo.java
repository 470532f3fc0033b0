/*
 * Combines an optional TargetInfo with an optional jupnp UPnP Device and its ServiceType, plus a
 * status, an upload flag and a progress percent. Most getters ask TargetInfo first and, when it is
 * null, fall back to the Device's details or to fixed defaults, so callers get a value without
 * null checks. Identity matching goes through getId and getIp, both compared case-insensitively.
 * compareTo orders entries by status alone, so a sorted list puts OnlinePaired entries first and
 * OfflinePaired entries last.
 */
package com.obtazo.swiftlink.mirror.entity;

import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ServiceType;

public class TargetDeviceInfo implements Comparable<TargetDeviceInfo> {   
    private TargetInfo mTargetInfo;
    private ServiceType mServiceType;
    private Device mDevice;
    private TargetDeviceStatusTypes mTargetDeviceStatusTypes;   
    /**
     * Upload progress stored as given by setPercent; no range is enforced here.
     */
    private  float percent;   
    private boolean isUploading;
    
    public TargetDeviceInfo() {}

    public String[] getAlbumFeatures() {
        if (mTargetInfo != null) {
            return mTargetInfo.getAlbumFeatures();
        }
        return null;
    }
    
    public int getAlbumServicePort() {
        if (mTargetInfo != null ) {
            return mTargetInfo.getAlbumServicePort();
        }
        // Without a TargetInfo the default album port from ClientInfo is reported.
        return ClientInfo.DEFAULT_ALBUM_PORT;
    }
    
    public ScreenMirrorProto.ClientType getClientType() {
        if (mTargetInfo != null ) return mTargetInfo.getClientType();
        return ScreenMirrorProto.ClientType.UNRECOGNIZED;
    }
    
    
    public int getClientTypeValue() {
        // Reports the declaration position (ordinal) of the client type, and 0 when no TargetInfo
        // is set.
        if (mTargetInfo != null ) return mTargetInfo.getClientType().ordinal();
        return 0;
    }
    
    public Device getDevice() {
        return mDevice;
    }

    

    /**
     * TargetInfo's name wins; a null or empty name falls back to the UPnP friendly name. With no
     * TargetInfo and no device details the result is the empty string, but a null TargetInfo name
     * with no device details stays null.
     */
    public String getDeviceName() {
        String name = "";
        if (mTargetInfo != null) {
            name = mTargetInfo.getName();
        }
        if (name == null || name.isEmpty()) {
            if (mDevice != null && mDevice.getDetails() != null) {
                name = mDevice.getDetails().getFriendlyName();
            }
        }
        return name;
    }


    /**
     * Takes the TargetInfo id when non-empty, else the device UDN identifier string, else "". Any
     * exception is printed and also yields "", so with the shown code the result is never null,
     * which the isEqual methods depend on.
     */
    public String getId() {
        try {
            String id = null;
            if (mTargetInfo != null) id = mTargetInfo.getId();
            if (id != null && !id.equals("") ) {
                return id;
            } 
            if (mDevice != null ) {
                if (mDevice.getIdentity() != null) {
                    if (mDevice.getIdentity().getUdn() != null) {
                        id = mDevice.getIdentity().getUdn().getIdentifierString();
                    }
                }
            }
            if (id != null) return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public String getIp() {
        if (mTargetInfo != null) return mTargetInfo.getIp();
        return "";
    }

    public int getPairMode() {
        // A missing TargetInfo is treated as first-time pairing.
        if (mTargetInfo == null) return TargetInfo.PAIR_MODE_FIRST_TIME;
        return mTargetInfo.getPairMode();
    }

    public float getPercent() {
        return percent;
    }

    public int getPort() {
        if (mTargetInfo != null) return mTargetInfo.getPort();
        // Fixed default port 6001 when no TargetInfo is set.
        return 6001;
    }

    public ServiceType getServiceType() {
        return mServiceType;
    }

    public TargetDeviceStatusTypes getTargetDeviceStatus() {
        return mTargetDeviceStatusTypes;
    }

    public TargetInfo getTargetInfo() {
        return mTargetInfo;
    }

    public boolean isBusy() {
        if (mTargetInfo == null) return false;
        return mTargetInfo.isBusy();
    }

    
    /**
     * Case-insensitive id match; an empty id on either side never matches, so two entries with no
     * id are not equal.
     */
    public boolean isEqual(TargetDeviceInfo otherTarget) {
        if (otherTarget == null ) return false;
        if (getId().isEmpty()) return false;
        if (otherTarget.getId().isEmpty()) return false;
        if (otherTarget.getId().equalsIgnoreCase(this.getId())) return true;
        return false;
    }
    
    /**
     * A null argument gives false through equalsIgnoreCase; unlike the other overload, empty ids
     * are not filtered out.
     */
    public boolean isEqual(String id) {
        if (this.getId().equalsIgnoreCase(id))  return true;
        return false;
    }
    
    
    /**
     * The argument must be non-null; an empty IP on either side yields false.
     */
    public boolean isEqualIp(String ip) {
        if (getIp().isEmpty()) return false;
        if (ip.isEmpty()) return false;
        if (ip.equalsIgnoreCase(getIp())) {
            return true;
        }
        return false;
    }


    public boolean isEqualIp(TargetDeviceInfo other) {
        if (other == null ) return false;
        if (getIp().isEmpty()) return false;
        if (other.getIp().isEmpty()) return false;
        if (other.getIp().equalsIgnoreCase(this.getIp())) return true;
        return false;
    }
    
    /**
     * Only the two Online statuses count; None, both Offline statuses and a null status all give
     * false.
     */
    public boolean isOnline() {
        return (mTargetDeviceStatusTypes == TargetDeviceStatusTypes.OnlinePaired)||(mTargetDeviceStatusTypes == TargetDeviceStatusTypes.OnlineUnPaired);
    }
    

    public boolean isPaired() {
        if (mTargetInfo == null) return false;
        return mTargetInfo.isPaired();
    }

    public boolean isSupportBusiness() {
        if (mTargetInfo != null) return mTargetInfo.isSupportBusiness();
        return false;
    }
    
    public boolean isSupportCloud() {
        if (mTargetInfo != null) return mTargetInfo.isSupportCloud();
        return false;
    }
    
    public boolean isSupportSendFiles() {
        if (mTargetInfo != null) return mTargetInfo.isSupportSendFiles();
        return false;
    }
    
    
    public boolean isSupportVideoOnAlbum() {
        if (mTargetInfo != null) return mTargetInfo.isSupportVideoOnAlbum();
        return false;
    }

    public boolean isUploading() {
        return isUploading;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setServiceType(ServiceType serviceType) {
        mServiceType = serviceType;
    }

    public void setTargetDeviceStatus(TargetDeviceStatusTypes statusType) {
        mTargetDeviceStatusTypes = statusType;
    }

    public void setTargetInfo(TargetInfo targetInfo) {
        this.mTargetInfo = targetInfo;
    }

    public void setUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    
    public TargetDeviceInfo(Device device, ServiceType serviceType) {
        this.mDevice = device;
        this.mServiceType = serviceType;
    }
    
    public TargetDeviceInfo(TargetDeviceStatusTypes type,TargetInfo target) {
        mTargetDeviceStatusTypes = type;
        mTargetInfo = target;
    }
    
    /**
     * Builds a fresh TargetInfo from the history record instead of holding the record itself.
     */
    public TargetDeviceInfo(TargetDeviceStatusTypes type, DeviceHistoryInfo historyInfo) {
        mTargetDeviceStatusTypes = type;
        mTargetInfo = new TargetInfo(historyInfo);
    }
    
    public TargetDeviceInfo(TargetDeviceStatusTypes type,TargetInfo target,Device dlnaDevice) {
        mTargetDeviceStatusTypes = type;
        mTargetInfo = target;
        mDevice = dlnaDevice;
    }

    public TargetDeviceInfo(TargetInfo targetInfo) {
        // Entries built from a bare TargetInfo start as OfflineUnPaired until a status is set.
        mTargetDeviceStatusTypes = TargetDeviceStatusTypes.OfflineUnPaired;
        mTargetInfo = targetInfo;
    }


    /**
     * Equal statuses and a null argument return 0. Example: OnlinePaired against OnlineUnPaired
     * gives -1, OnlineUnPaired against OfflineUnPaired gives 0, and OnlineUnPaired against
     * OfflinePaired gives -1, so None and both Unpaired statuses tie in the middle.
     */
    @Override
    public int compareTo(TargetDeviceInfo another) {
        if (another == null) return 0;
        if (this.getTargetDeviceStatus() == another.getTargetDeviceStatus()) return 0;
        // OnlinePaired sorts first, OfflinePaired last
        if (getTargetDeviceStatus() == TargetDeviceStatusTypes.OnlinePaired) {
            return -1;
        }
        
        if (getTargetDeviceStatus() == TargetDeviceStatusTypes.OfflinePaired) {
            return 1;
        }
        
        if (another.getTargetDeviceStatus() == TargetDeviceStatusTypes.OnlinePaired) {
            return 1;
        }
        
        if (another.getTargetDeviceStatus() == TargetDeviceStatusTypes.OfflinePaired) {
           return -1;
        }
        return 0;
    }
    
    
}
