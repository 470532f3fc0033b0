/*
 * Lists mirroring session states, from idle through prepared and mirroring to disconnected.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

public enum MirrorStatus {
    Idle,
    Prepared,
    Mirroring,
    Disconnected,
}
