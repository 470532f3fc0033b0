/*
 * Enumerates the three socket connection states: connecting, connected and disconnected.
 */
package com.obtazo.swiftlink.mirror.socket;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnected
}
