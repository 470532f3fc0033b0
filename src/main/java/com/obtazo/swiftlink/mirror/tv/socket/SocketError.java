/*
 * Socket outcome codes that tell local network loss apart from target-side closure or network
 * loss.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

public enum SocketError {

    Ok,
    Unknown,
    SelfNetworkDown,
    TargetClosed,
    TargetNetworkDown,
}
