/*
 * Handles a peer request to change the mirror size. The package content is parsed as a
 * MirrorSizeEntity, and its size percent is turned into a MirrorQuality that MirrorManager
 * restarts with. Every reply echoes the request id. It is plain success when the restart reports
 * true, InvalidOperation plus a long toast when it reports false, and ParseProtoFailed when the
 * content is not a valid message.
 */
package app.mirror.session;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.core.MirrorQuality;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import request.FeedbackResult;
import request.ProcessResult;
import request.RequestProcessor;

import org.apache.log4j.Logger;

public class ResizeMirrorReceivedProcessor implements RequestProcessor {

    private static Logger logger = Logger.getLogger("ResizeMirrorReceivedProcessor");

    @Override
    public ProcessResult process(PackageProto.PackageEntity packageEntity) {
        try {
            ScreenMirrorProto.MirrorSizeEntity mirrorSizeEntity =
                    ScreenMirrorProto.MirrorSizeEntity.parseFrom(packageEntity.getContent());
            logger.debug(mirrorSizeEntity.toString());
            // The boolean from startWithQuality alone chooses between success and InvalidOperation
            // feedback.
            boolean result = MirrorManager.getInstance().startWithQuality(MirrorQuality.fromQuality(mirrorSizeEntity.getMirrorSizePercent()));
            if (result) {
                return new FeedbackResult(packageEntity.getId());
            } else {
                // The toast appears on this device before the failure feedback goes back to the
                // peer.
                ToastUtil.getInstance().showLongResource(R.string.toast_send_app_audio_card_failed);
                return new FeedbackResult(packageEntity.getId(), PackageProto.FeedbackError.InvalidOperation);
            }
        } catch (InvalidProtocolBufferException e) {
            // Only protobuf parse errors are caught here; an exception thrown by the quality
            // lookup or the restart propagates to the caller.
            logger.error("onReceived: " + e.toString());
            return new FeedbackResult(packageEntity.getId(), PackageProto.FeedbackError.ParseProtoFailed);
        }
    }
}
