package mirrordata;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.mirror.NoOpHandler;

/**
 * Receiver to sender: restart the video encoder (carries no content).
 */
public class RestartVideoCodecRequest extends NoOpHandler {
    @Override
    protected Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3> createPayload() {
        return new Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3>(PackageProto.EntityType.EntityType_RestartVideoCodec, null);
    }
}
