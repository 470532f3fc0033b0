/*
 * Reasons for stopping a mirror; a failed client-info exchange uses Unknown.
 */
package com.obtazo.swiftlink.mirror.core;

public enum MirrorError {
    Ok,
    Unknown,
    ClientNetworkDown,
    ServerClosed,
    ServerNetworkDown,
    NoPermission,
    UnsupportedOperation
}
