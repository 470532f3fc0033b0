/*
 * Handles a resize request from the mirror peer. It parses the content as a MirrorSizeEntity, maps
 * its percent to a MirrorQuality, and asks the mirror controller to apply it. Success returns a
 * plain feedback for the request id. If the controller refuses, a long toast is shown and the
 * reply is InvalidOperation.
 */
package app.mirror;

import app.util.ToastHelper;
import com.obtazo.swiftlink.mirror.socket.impl.FeedbackRequestProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

/**
 * 当連接到伺服器以進行螢幕鏡像時，伺服器會通知其調整螢幕鏡像視訊的大小
 * ->改變畫面百分比: 50% 70% 90% 100%
 */
public class ResizeMirrorReceivedProcessor implements ReceivedProcessor {
    private static Logger logger = Logger.getLogger("ResizeMirrorReceivedProcessor");

    @Override
    public RequestProcessor onReceived(PackageProto.PackageEntity request) {
        // Only parse failures are caught and answered with ParseProtoFailed. Exceptions from
        // applyQuality or the toast propagate to the caller.
        try {
            ScreenMirrorProto.MirrorSizeEntity entity = ScreenMirrorProto.MirrorSizeEntity.parseFrom(request.getContent());
            logger.debug(entity.toString());
            // An unmatched percent maps to Normal, so an odd value is still applied, at Normal
            // quality.
            MirrorQuality mirrorQuality = MirrorQuality.fromValue(entity.getMirrorSizePercent());
            if (MirrorController.getInstance().applyQuality(mirrorQuality)) {
                return new FeedbackRequestProcessor(request.getId());
            } else {
                ToastHelper.getInstance().showLongResId(R.string.error_change_screen_mirror);
                return new FeedbackRequestProcessor(request.getId(), PackageProto.FeedbackError.InvalidOperation);
            }
        } catch (InvalidProtocolBufferException e) {
            logger.error("onReceived: " + e.toString());
            return new FeedbackRequestProcessor(request.getId(), PackageProto.FeedbackError.ParseProtoFailed);
        }
    }
}
