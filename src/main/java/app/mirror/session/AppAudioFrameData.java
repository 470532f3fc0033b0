/*
 * Wraps a chunk of app audio in the same frame-data message that ScreenFrameData builds for video.
 * Only the entity type attached to the payload differs. Every constructor argument goes straight
 * to the parent, so packet wrapping, the pending flag and the key-frame check work unchanged.
 */
package app.mirror.session;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

public class AppAudioFrameData extends ScreenFrameData {

    public AppAudioFrameData(int flags, int frameIndex, ByteString data, int packageIndex, int packageTotal, int totalLength, long pts, boolean blocking) {
        super(flags, frameIndex, data, packageIndex, packageTotal, totalLength, pts, blocking);
    }

    @Override
    protected android.util.Pair<PackageProto.EntityType, GeneratedMessageV3> buildPayload() {
        return new Pair<PackageProto.EntityType, GeneratedMessageV3>(PackageProto.EntityType.EntityType_AppAudioData, frameData);
    }

    public Pair<PackageProto.EntityType, GeneratedMessageV3> buildNonePayload() {
        // Returns the same message tagged NoneType instead of the app audio type, for callers that
        // ask for it directly.
        return new Pair<PackageProto.EntityType, GeneratedMessageV3>(PackageProto.EntityType.NoneType, frameData);
    }
}
