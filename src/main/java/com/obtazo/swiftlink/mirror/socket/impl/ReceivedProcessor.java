/*
 * Handles an incoming package entity and returns a RequestProcessor, or whatever the
 * implementation chooses, in reply.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public interface ReceivedProcessor {
    RequestProcessor onReceived(PackageProto.PackageEntity entity);
}
