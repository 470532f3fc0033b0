package app.network;

public class DeviceInfo2 {
    private String name;
    private String ip;
    private int port;
    private String code;
    /**
     * code is left null until setCode is called. Name, ip and port cannot change after
     * construction.
     */
    public DeviceInfo2(String name,String ip,int port){
        this.name=name;
        this.ip=ip;
        this.port=port;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
