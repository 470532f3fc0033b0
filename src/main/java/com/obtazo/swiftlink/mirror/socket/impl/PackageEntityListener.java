/*
 * Single-method callback through which a received PackageEntity is passed to a listener.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public interface PackageEntityListener {
    void onPackageEntityReceived(PackageProto.PackageEntity packageEntity);
}
