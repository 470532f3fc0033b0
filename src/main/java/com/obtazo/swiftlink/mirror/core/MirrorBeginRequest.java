/*
 * Builds the message that asks the receiver to begin screen mirroring, then acts on the receiver's
 * answer. The constructor packs screen size, scale percentage, orientation, capture size, optional
 * codec info and the current UDP choice from MirrorManager into one MirrorInfoEntity. toEntityPair
 * hands that message out tagged ScreenMirrorBegin. onFeedback either starts screen capture on the
 * bound service or stops mirroring with UnsupportedOperation.
 */
package com.obtazo.swiftlink.mirror.core;

import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import processor.BaseRequest;

import org.apache.log4j.Logger;

public class MirrorBeginRequest extends BaseRequest {
    private GeneratedMessageV3 message;
    private Logger logger = Logger.getLogger("MirrorBeginRequestProcessor");

    public MirrorBeginRequest(int screenWidth, int screenHeight, float mirrorSizePercent, boolean isPortrait){
        // Short form: sends no codec info and a capture size of 0 by 0.
        this(screenWidth, screenHeight, mirrorSizePercent, isPortrait, null, 0, 0);
    }

    public MirrorBeginRequest(int screenWidth, int screenHeight, float mirrorSizePercent, boolean isPortrait, ScreenMirrorProto.CodecInfoEntity info, int captureWidth, int captureHeight){
        ScreenMirrorProto.MirrorInfoEntity.Builder builder = ScreenMirrorProto.MirrorInfoEntity.newBuilder()
                .setScreenWidth(screenWidth)
                .setScreenHeight(screenHeight)
                .setMirrorSizePercent(mirrorSizePercent)
                .setIsPortrait(isPortrait)
                .setThroughUdp(MirrorManager.getInstance().isUdpEnabled())
                .setCaptureHeight(captureHeight)
                .setCaptureWidth(captureWidth);
        // Without codec info the codecInfo field is simply left unset in the message.
        if (info!=null){
            builder.setCodecInfo(info);
        }
        message = builder.build();
    }

    @Override
    public void onFeedback(PackageProto.FeedbackEntity result) {
        // A feedback that is not Refuse but carries any non-Ok error is treated as a refusal too,
        // so capture starts only on a non-Refuse, Ok answer.
        if (result.getType() == PackageProto.FeedbackType.Refuse
                || result.getError() != PackageProto.FeedbackError.Ok){
            logger.info("onResult: UnsupportedOperation");
            MirrorManager.getInstance().getService().stopMirror(MirrorError.UnsupportedOperation);
        }else{
            logger.info("onResult: startCaptureScreen");
            MirrorManager.getInstance().getService().startCaptureScreen();
        }
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> toEntityPair() {
        return new Pair<>(PackageProto.EntityType.ScreenMirrorBegin,message);
    }

    @Override
    public String toString() {
        return super.toString() + this.message.toString();
    }
}
