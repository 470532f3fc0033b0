/*
 * Callback for each incoming package entity, with a flag telling whether it came over TCP.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public interface PackageListener {
    void onPackage(PackageProto.PackageEntity entity, boolean tcp);
}
