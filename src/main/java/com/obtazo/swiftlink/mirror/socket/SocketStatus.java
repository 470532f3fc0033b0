/*
 * Connection states returned by socket connect calls, compared against Connected.
 */
package com.obtazo.swiftlink.mirror.socket;

public enum SocketStatus {
    Connecting,
    Connected,
    Disconnected
}
