/*
 * Handles a resize request from the peer by parsing a MirrorSizeEntity from the package content,
 * converting its size percent to a MirrorQuality and asking MirrorManager to resize the mirror.
 * Every path answers with a FeedbackRequestProcessor tied to the incoming package id: no error on
 * success, InvalidOperation when the resize is refused, and ParseProtoFailed when the content does
 * not parse.
 */
package com.obtazo.swiftlink.mirror.core;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.impl.FeedbackRequestProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import org.apache.log4j.Logger;

public class ResizeMirrorReceivedProcessor implements ReceivedProcessor {
    private static Logger sLogger = Logger.getLogger(ResizeMirrorReceivedProcessor.class);

    @Override
    public RequestProcessor onReceived(PackageProto.PackageEntity packageEntity) {
        try {
            ScreenMirrorProto.MirrorSizeEntity entity = ScreenMirrorProto.MirrorSizeEntity.parseFrom(packageEntity.getContent());
            sLogger.debug(entity.toString());
            if (MirrorManager.getInstance().resizeMirror(MirrorQuality.fromQuality(entity.getMirrorSizePercent()))) {
                return new FeedbackRequestProcessor(packageEntity.getId());
            } else {
                // A refused resize also shows a long toast on this device before the error
                // feedback is returned.
                ToastUtil.getInstance().showLongToast(R.string.error_unsupported_operation);
                return new FeedbackRequestProcessor(packageEntity.getId(), PackageProto.FeedbackError.InvalidOperation);
            }
        } catch (InvalidProtocolBufferException e) {
            sLogger.error("onReceived: " + e.toString());
            return new FeedbackRequestProcessor(packageEntity.getId(), PackageProto.FeedbackError.ParseProtoFailed);
        }
    }
}
