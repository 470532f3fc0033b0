/*
 * Holds one device's id, name, info text and pairing outcome. All values come from the
 * constructors and are only read back through the getters.
 */
package action;

//表示设备配对结果信息的类，用于记录设备的配对信息和配对结果
public class PairResultInfo {
    private String deviceId;//设备id
    private String deviceName;//设备名
    private String deviceInfo;//设备信息
    private boolean paired;//配对结果：true-配对成功；false-配对失败

    /**
     * A no-argument instance leaves the id, name and info null and reports not paired.
     */
    public PairResultInfo() {
        paired = false;
    }

    //获取设备名
    public String getDeviceName() {
        return deviceName;
    }

    //获取设备id
    public String getDeviceId() {
        return deviceId;
    }

    //获取设备信息
    public String getDeviceInfo() {
        return deviceInfo;
    }

    //获取配对结果
    public boolean isPaired() {
        return paired;
    }

    @Override
    public String toString() {
        // The labels here differ from the field names, and the paired result is printed before the
        // info, so anything parsing this text must use these labels.
        return "PairDeviceResultInfo{" +
                "mDeviceID='" + deviceId + '\'' +
                ", mDeviceName='" + deviceName + '\'' +
                ", mPairResult=" + paired +
                ", mDeviceInfo='" + deviceInfo + '\'' +
                '}';
    }

    /**
     *
     * @param deviceId 表示设备id
     * @param deviceName 表示设备名
     * @param paired 表示配对结果。当值为true时，表示配对成功；当值为false时，表示配对失败。
     * @param deviceInfo 表示设备信息
     */
    public PairResultInfo(String deviceId, String deviceName,
                          boolean paired, String deviceInfo) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.paired = paired;
        this.deviceInfo = deviceInfo;
    }
}
