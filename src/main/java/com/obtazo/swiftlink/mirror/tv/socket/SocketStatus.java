/*
 * Connection states a socket can report; nothing here enforces which state may follow which.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

public enum SocketStatus {
    Idle,
    Accepting,
    Connected,
    Disconnected,
}
