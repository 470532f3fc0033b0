/*
 * Sends one chunk of app audio using the same frame payload as a screen frame, but tagged with the
 * app-audio entity type. buildRawPackage wraps that same payload under NoneType instead. It stores
 * the result in mPackageEntity, which it checks before building.
 */
package app.mirror;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.tuneitupcommon.utils.AppUtil;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

public class AppAudioFrame extends ScreenMirrorFrame {

    public AppAudioFrame(int dataType, int frameIndex, ByteString data, int packageIndex,
                         int packageTotal,int totalLength, long presentationTime, boolean keyFrame) {
        // The last flag is stored by the base as needsSync. Key-frame status still comes only from
        // dataType, through isKeyFrame.
        super(dataType, frameIndex, data, packageIndex, packageTotal, totalLength, presentationTime, keyFrame);
    }

    @Override
    protected Pair createContentEntity() {
        return new Pair(PackageProto.EntityType.EntityType_AppAudioData, frameData);
    }

    public Pair createNonePair(){
        return new Pair(PackageProto.EntityType.NoneType, frameData);
    }

    /**
     * The package for TV and Android receivers: the same payload under NoneType, built once like
     * getPackageEntity.
     */
    public GeneratedMessageV3 buildRawPackage() {
        // A package is built only when none is stored yet, so the UUID id is drawn on the first
        // build and later calls return that same package.
        if (mPackageEntity == null) {
            Pair<PackageProto.EntityType, GeneratedMessageV3> pair = createNonePair();
            mPackageEntity = PackageProto.PackageEntity.newBuilder().setId(ByteString.copyFrom(AppUtil.getUUID()))
                    .setType(pair.first).setContent(pair.second.toByteString()).build();
        }
        return mPackageEntity;
    }
}
