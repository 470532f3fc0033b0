/*
 * Record of a previously seen target device: its id, name, IP, port, client type, version, paired
 * state and file support. The constructor copies these from a TargetDeviceInfo plus a separate
 * paired flag. Setters then let stored history values adjust the record. mType starts as PC, but
 * the constructor always overwrites it with the device's client type.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.text.TextUtils;

public class DeviceHistoryInfo {

    private String mId;
    private boolean mPaired;
    private String mIp;
    private String mName;
    private ScreenMirrorProto.ClientType mType = ScreenMirrorProto.ClientType.PC;
    private int mPort;
    private String mVersion;
    private boolean isSupportFile;
    /**
     * Both deviceInfo and its getTargetInfo() result are dereferenced, so both must be non-null.
     */
    public DeviceHistoryInfo(TargetDeviceInfo deviceInfo, boolean deviceIsPaired) {
        this.mId = deviceInfo.getId();
        this.mName = deviceInfo.getDeviceName();
        this.mIp = deviceInfo.getIp();
        this.mType = deviceInfo.getClientType();
        this.mPaired = deviceIsPaired;
        this.mPort = deviceInfo.getPort();
        this.mVersion = deviceInfo.getTargetInfo().getVersion();
        this.isSupportFile = deviceInfo.isSupportSendFiles();
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns the enum ordinal, which is its declaration position. setType(int), by contrast,
     * looks the value up by its protobuf number through forNumber.
     */
    public int getIntType() {
        return mType.ordinal();
    }

    public String getIp() {
        return mIp;
    }

    public String getName() {
        return mName;
    }

    public boolean getPaired() {
        return mPaired;
    }

    public int getPort() {
        return mPort;
    }

    public ScreenMirrorProto.ClientType getType() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isSupportFile() {
        return isSupportFile;
    }

    /**
     * A null or empty id is ignored, so the existing id is kept.
     */
    public void setId(String mId) {
        if (!TextUtils.isEmpty(mId)) {
            this.mId = mId;
        }
    }

    public void setIp(String mIp) {
        this.mIp = mIp;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setPaired(boolean mPaired) {
        this.mPaired = mPaired;
    }

    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    public void setSupportFile(boolean isSupportFile) {
        this.isSupportFile = isSupportFile;
    }

    /**
     * forNumber yields null for a number with no matching value. That leaves mType null, and
     * getIntType would then throw.
     */
    public void setType(int type) {
        this.mType = ScreenMirrorProto.ClientType.forNumber(type);
    }

    public void setType(ScreenMirrorProto.ClientType mType) {
        this.mType = mType;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * The output leaves out the paired state and file support.
     */
    @Override
    public String toString() {
        return "DeviceHistoryInfo{" +
                ", mIp='" + mIp + '\'' +
                ", mPort=" + mPort + '\'' +
                ", mName='" + mName + '\'' +
                ", mType=" + mType + '\'' +
                ", mId='" + mId + '\'' +
                ", mVersion='" + mVersion + '\'' +
                '}';
    }
}
