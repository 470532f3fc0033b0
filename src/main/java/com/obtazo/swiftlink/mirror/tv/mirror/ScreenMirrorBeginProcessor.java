/*
 * Parses a screen-mirror begin package into screen and codec info, and answers with
 * InvalidOperation feedback when the codec values are unusable or the bytes fail to parse. Valid
 * info goes to the current MirrorService. The whole step runs under MirrorService.lock, so begin
 * packages are handled one at a time. An accepted begin is stored as the last info and sets the
 * static UDP flag that ScreenMirrorDataProcessor reads. It then prepares the frame pool and
 * reports the change, in that order. A repeat of the last info, or a missing service, returns null
 * without feedback.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.mirror.FeedbackHandler;
import app.mirror.PackageHandler;
import app.mirror.PackageProcessor;

import org.apache.log4j.Logger;

public class ScreenMirrorBeginProcessor implements PackageProcessor {
    private Logger logger = Logger.getLogger("ScreenMirrorBeginProcessor");
    private ScreenMirrorProto.MirrorInfoEntity mirrorInfo = null;
    private final Object lock = new Object();

    /**
     * Info without a codec block passes unchecked; with one, width, height, bit rate, frame rate
     * and I-frame interval must all be nonzero, so a frame rate of 0 fails.
     */
    private boolean isValidCodecParams(ScreenMirrorProto.MirrorInfoEntity mirrorInfo) {
        boolean valid = true;
        if (mirrorInfo.hasCodecInfo()) {
            mirrorInfo.getCodecInfo();
            int width = mirrorInfo.getScreenWidth();
            int height = mirrorInfo.getScreenHeight();
            int bitRate = mirrorInfo.getCodecInfo().getBitRate();
            int frameRate = mirrorInfo.getCodecInfo().getFrameRate();
            int iFrameInterval = mirrorInfo.getCodecInfo().getIFrameInterval();

            valid = width != 0 && height != 0 && bitRate != 0 && frameRate != 0 && iFrameInterval != 0;
        }
        return valid;
    }
    @Override
    public PackageHandler process(PackageProto.PackageEntity entity,boolean crypt) {
        try {
            synchronized (MirrorService.lock) {
                // Parse errors jump to the catch below and produce InvalidOperation feedback
                // carrying this package's id.
                ScreenMirrorProto.MirrorInfoEntity mirrorInfo = ScreenMirrorProto.MirrorInfoEntity.parseFrom(entity.getContent());
                logger.info("ScreenMirrorBegin:" + mirrorInfo.toString());
                if (!isValidCodecParams(mirrorInfo)) {
                    logger.error("Unsupported codec params");
                    return new FeedbackHandler(entity.getId(), PackageProto.FeedbackError.InvalidOperation);
                }
                MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
                if (mirrorService != null) {
                    synchronized (lock) {
                        // Begins are compared by their text form, so two begins with the same
                        // field values count as the same session and the second is dropped with no
                        // feedback.
                        if (mirrorService.lastMirrorInfo != null && mirrorService.lastMirrorInfo.toString().equals(mirrorInfo.toString())) {
                            logger.error("same screen mirror begin again");
                            return null;
                        }
                    }
                    // Stored before the frame pool is prepared, so the next begin is compared
                    // against this one.
                    mirrorService.lastMirrorInfo = mirrorInfo;
                    // Set here, before frames for this session arrive, because the data processor
                    // reads this static flag.
                    ScreenMirrorDataProcessor.throughUdp = mirrorInfo.getThroughUdp();
                    // The pool is told only whether codec info is present.
                    mirrorService.getFramePool().prepare(mirrorInfo.hasCodecInfo());
                    mirrorService.reportMirrorInfoChanged(mirrorInfo,entity.getId());
                } else {
                    logger.error("mirrorService is null");
                }
                return null;
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return new FeedbackHandler(entity.getId(), PackageProto.FeedbackError.InvalidOperation);
        }
    }
}
