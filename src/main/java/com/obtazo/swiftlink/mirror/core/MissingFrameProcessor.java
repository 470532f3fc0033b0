/*
 * Handles a peer's missing-frame report. It parses the package content as a MissingFrameEntity and
 * asks the bound mirror service to resend that frame index and package index.
 */
package com.obtazo.swiftlink.mirror.core;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;

import org.apache.log4j.Logger;

public class MissingFrameProcessor implements ReceivedProcessor {

    private static Logger logger = Logger.getLogger("MissingFrameReceivedProcessor");
    @Override
    public RequestProcessor onReceived(PackageProto.PackageEntity connectEntity) {
        try {
            ScreenMirrorProto.MissingFrameEntity missingFrameEntity = ScreenMirrorProto.MissingFrameEntity.parseFrom(connectEntity.getContent());
            logger.debug(missingFrameEntity.toString());
            MirrorController.getInstance().getService().resendFrame(missingFrameEntity.getFrameIndex(), missingFrameEntity.getPackageIndex());
        } catch (InvalidProtocolBufferException e) {
            logger.error("MissingFrameReceivedProcessor: "+e.toString());
        }
        return null;
    }
}
