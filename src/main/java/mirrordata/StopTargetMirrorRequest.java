package mirrordata;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.mirror.NoOpHandler;

/**
 * Receiver to sender: stop mirroring to this device (carries no content).
 */
public class StopTargetMirrorRequest extends NoOpHandler {
    @Override
    protected Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3> createPayload() {
        return new Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3>(PackageProto.EntityType.StopScreenMirror, null);
    }
}
