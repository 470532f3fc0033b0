/*
 * Callbacks that P2PManager delivers from its broadcast receiver on the main thread, one for each
 * kind of P2P broadcast it handles, while holding its listener lock.
 */
package com.obtazo.swiftlink.mirror.p2p;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Collection;

public interface WifiP2PListener {
    void onP2PEnableChanged(boolean enable);

    void onP2PDiscoveringChanged(boolean discovering);

    void onP2PDeviceListChanged(Collection<WifiP2pDevice> p2pDeviceList);

    void onP2PConnectionChanged(boolean connected, WifiP2pInfo wifiP2pInfo, WifiP2pDevice groupOwner);

    void onP2PSelfDeviceChanged(WifiP2pDevice device);
}
