/*
 * Builds a snapshot of this Android device to describe it to a peer. The snapshot holds the SDK
 * level, client type, id, header-encoded name, app version, album port, feature flags, pair mode,
 * and pairing and busy states. getCurrentDeviceInfo reads each value at call time from the
 * application singleton and the mirror manager's connection. Yes/no flags use 1 for yes and 2 for
 * no.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.os.Build;
import android.text.TextUtils;

import app.audio.SocketCore;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.tv.mirror.ConnectionInfo;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;

/**
 * Information of the current device.
 */

public class CurrentDeviceInfo {
    public String os_version;
    public int client_type;
    public String device_Id;
    public String device_name;
    public int album_port;
    public String app_version;
    public String[] album_features;
    public int file_feature;
    public int pair_mode;
    public int is_paired;
    public int is_busy;

    /**
     * uuidPeerDevice may be null or empty, in which case is_paired is set to 2.
     */
    public static CurrentDeviceInfo getCurrentDeviceInfo(String uuidPeerDevice) {
        CurrentDeviceInfo currentDeviceInfo = new CurrentDeviceInfo();
        currentDeviceInfo.os_version = "" + Build.VERSION.SDK_INT;
        currentDeviceInfo.client_type = ScreenMirrorProto.ClientType.Android.getNumber();
        currentDeviceInfo.device_Id = MirrorApplication.getInstance().getDeviceUuid();
        // If encoding the name throws, the stack trace is printed and device_name stays null,
        // while the remaining fields are still filled in.
        try {
            currentDeviceInfo.device_name = SocketCore.encodeForHeader(MirrorApplication.getInstance().getDeviceName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentDeviceInfo.app_version = MirrorApplication.getInstance().getVersionName();
        ConnectionInfo connectionInfo = MirrorManager.getInstance().getConnectionInfo();
        // The port falls back to 6001 when there is no connection info or the connection reports
        // itself invalid.
        if (connectionInfo != null && connectionInfo.isValid()) {
            currentDeviceInfo.album_port = connectionInfo.getPort();
        } else {
            currentDeviceInfo.album_port = 6001;
        }
        currentDeviceInfo.album_features = new String[0];
        currentDeviceInfo.file_feature = 1;
        currentDeviceInfo.pair_mode = MirrorApplication.getInstance().getPairMode();
        // is_paired is 1 only for a non-empty peer id that the application reports as paired, with
        // true passed as the second argument; otherwise it is 2.
        if (!TextUtils.isEmpty(uuidPeerDevice) && MirrorApplication.getInstance().isPairedDeviceId(uuidPeerDevice, true)) {
            currentDeviceInfo.is_paired = 1;
        } else {
            currentDeviceInfo.is_paired = 2;
        }
        // Same 1/2 convention: 1 while mirroring is active, else 2.
        currentDeviceInfo.is_busy = MirrorApplication.getInstance().isMirroring() ? 1 : 2;
        return currentDeviceInfo;
    }
}
