/*
 * Four pairing outcomes: OK, PAIRED, REFUSE and NETWORK.
 */
package com.obtazo.swiftlink.mirror.http;

public enum PairDeviceResult {
    OK,
    PAIRED,
    REFUSE,
    NETWORK
}
