/*
 * Handles one incoming package and may return a handler, or null as the processors here do.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public interface PackageProcessor {
    PackageHandler process(PackageProto.PackageEntity entity, boolean tcp);
}
