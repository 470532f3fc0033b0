/*
 * Lists mirroring results: success, an unknown failure, or a network or target-side cause.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

public enum MirrorError {
    Ok,
    Unknown,
    SelfNetworkDown,
    TargetClosed,
    TargetNetworkDown,
}
