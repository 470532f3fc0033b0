/*
 * Holds a peer's ip, name and port in private fields that only the constructor sets.
 */
package com.obtazo.swiftlink.mirror.tv.util;

public class PeerAddress {
    private String ip;
    private String name;
    private int port;
    public PeerAddress(String ip, String name, int port) {
        this.ip = ip;
        this.name = name;
        this.port = port;
    }

    public String getIp() {
        return name;
    }

    public String getName() {
        return ip;
    }

    public int getPort() {
        return port;
    }

}
