package app.network;

public class DeviceInfo2 {
    private String name;
    private String deviceId;
    private int deviceType;
    private String ip;
    /**
     * ip is left null until setIp is called. Name, deviceId and deviceType cannot change after
     * construction.
     */
    public DeviceInfo2(String name,String deviceId,int deviceType){
        this.name=name;
        this.deviceId=deviceId;
        this.deviceType=deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        return name;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
