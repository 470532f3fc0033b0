/*
 * Network request outcomes; FileTransferUtil maps them to FileTransferError values.
 */
package com.obtazo.swiftlink.mirror.http;

/**
 * Error of network request
 */
public enum NetRequestError
{
    Ok,
    Unknown,
    ServerNetworkFailed,
    ClientNetworkFailed,
    InvalidParam,
    ServerClosed,
    UnpairedDevice
}
