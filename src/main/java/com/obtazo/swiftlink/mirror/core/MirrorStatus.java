/*
 * States of a mirroring session.
 */
package com.obtazo.swiftlink.mirror.core;

public enum MirrorStatus {
    Connecting,
    Mirroring,
    Disconnected,
    Stopped
}
