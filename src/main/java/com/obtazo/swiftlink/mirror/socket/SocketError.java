package com.obtazo.swiftlink.mirror.socket;

/**
 * Reason a socket connection failed or ended. Ok means there is no error.
 */
public enum SocketError {
    Ok,

    Unknown,

    //android app端断网
    ClientNetworkDown,

    //server 端关闭了connection
    ServerClosed,

    //server 端断网
    ServerNetworkDown
}
