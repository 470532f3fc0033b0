/*
 * Handles a package reporting a missing frame: parses its content as MissingFrameEntity and passes
 * the frame and package indices to the bound mirror service's sendNetworkQuality. process returns
 * null on every path, whether parsing succeeds or fails.
 */
package com.obtazo.swiftlink.mirror.core;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import processor.ProcessResult;

import processor.PackageProcessor;

import org.apache.log4j.Logger;

public class MissingFrameReceivedProcessor implements PackageProcessor {
    private static Logger logger = Logger.getLogger("MissingFrameReceivedProcessor");

    @Override
    public ProcessResult process(PackageProto.PackageEntity entity){
        try {
            ScreenMirrorProto.MissingFrameEntity frame = ScreenMirrorProto.MissingFrameEntity.parseFrom(entity.getContent());
            logger.debug(frame.toString());
            MirrorManager.getInstance().getService().sendNetworkQuality(frame.getFrameIndex(),frame.getPackageIndex());
        } catch (InvalidProtocolBufferException e) {
            // Malformed content is logged and dropped; nothing is reported to the service.
            logger.error("MissingFrameReceivedProcessor: " + e.toString());
        }
        return null;
    }
}
