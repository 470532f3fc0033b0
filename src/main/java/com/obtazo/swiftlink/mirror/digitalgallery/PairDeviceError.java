/*
 * Outcomes that a device pairing attempt can report to its caller.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

public enum PairDeviceError {
    OK,
    PAIRED,
    PAIR_FAILED,
    NETWORK,
    UNKNOWN,
}
