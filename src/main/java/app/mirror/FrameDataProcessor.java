/*
 * Parses a package's content as one frame data chunk and passes its bytes, type, index and
 * presentation time to the current mirror service's frame listeners. The chunk is dropped when
 * there is no service, protobuf parse errors are printed, and null is returned instead of a
 * handler.
 */
package app.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import org.apache.log4j.Logger;

public class FrameDataProcessor implements PackageProcessor {
    private static Logger logger = Logger.getLogger("AudioMirrorDataProcessor");

    /**
     * Off by default; when on, each chunk is logged, and the log string is built only then.
     */
    boolean debugEnabled = false;

    @Override
    public PackageHandler process(PackageProto.PackageEntity entity, boolean tcp) {
        try {
            ScreenMirrorProto.FrameDataEntity frameDataEntity = ScreenMirrorProto.FrameDataEntity.parseFrom(entity.getContent());
            if (debugEnabled)
                logger.debug("Receive tcp frame data, frameIndex:" + frameDataEntity.getFrameIndex() + " packageTotal:" + frameDataEntity.getPackageTotal() + " packageIndex:" + frameDataEntity.getPackageIndex() + " frameType:" + frameDataEntity.getDataType());
            // The service is looked up for every package, so one set or cleared later is picked
            // up.
            MirrorService service = MirrorManager.getInstance().getMirrorService();
            if (service != null)
                service.dispatchFrameToFrameListeners(new frame.FrameData(frameDataEntity.getData().toByteArray(), frameDataEntity.getDataType(), frameDataEntity.getFrameIndex(), frameDataEntity.getFrameIndex(), frameDataEntity.getPresentationTime()));
        } catch (InvalidProtocolBufferException e) {
            // Only protobuf parse errors are caught here; other exceptions reach the caller.
            e.printStackTrace();
        }
        return null;
    }
}
