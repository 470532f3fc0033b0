/*
 * Stand-in for play-services-cast's CastDevice (the Cast SDK is not served): a Cast receiver as the
 * routes of the Cast stand-in carry it in their extras (name, host and port of its control server).
 */
package com.google.android.gms.cast;

import android.os.Bundle;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CastDevice {
    static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    private final String name;
    private final String host;
    private final int port;

    public CastDevice(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        Bundle device = extras == null ? null : extras.getBundle(EXTRA);
        return device == null ? null : new CastDevice(device.getString("name"), device.getString("host"), device.getInt("port"));
    }

    public void putInBundle(Bundle extras) {
        Bundle device = new Bundle();
        device.putString("name", name);
        device.putString("host", host);
        device.putInt("port", port);
        extras.putBundle(EXTRA, device);
    }

    public String getFriendlyName() {
        return name;
    }

    public InetAddress getIpAddress() {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public int getServicePort() {
        return port;
    }
}
