/*
 * Enumerates app states: Ok, Unknown, client network down, server closed or server network down.
 */
package com.obtazo.swiftlink.mirror.socket;

public enum AppState {
    Ok,
    Unknown,
    ClientNetworkDown,
    ServerClosed,
    ServerNetworkDown;

}
