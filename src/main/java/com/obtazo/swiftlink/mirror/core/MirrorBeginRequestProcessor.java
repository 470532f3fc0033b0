/*
 * Builds the request that starts screen mirroring and reacts to its reply. The constructor fixes
 * screen size, scale, orientation, capture size, optional codec info, the controller's UDP mode
 * and an audio option into one MirrorInfoEntity. That message is sent as the ScreenMirrorBegin
 * entity. The reply either starts screen capture on the mirror service or stops mirroring as
 * unsupported.
 */
package com.obtazo.swiftlink.mirror.core;

import app.mirror.MirrorStatus;

import android.os.Build;
import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import com.obtazo.swiftlink.mirror.socket.impl.NeedResponseRequestProcessor;

import org.apache.log4j.Logger;

public class MirrorBeginRequestProcessor extends NeedResponseRequestProcessor {
    /**
     * The complete request message; it is built once, so later controller changes are not
     * reflected in it.
     */
    private GeneratedMessageV3 builtMessage;
    private Logger logger;

    public MirrorBeginRequestProcessor(int screenWidth, int screenHeight,float mirrorSizePercent,
                                       boolean isPortrait,ScreenMirrorProto.CodecInfoEntity codecInfo,int captureWidth, int captureHeight) {
        this.logger = Logger.getLogger("MirrorBeginRequestProcessor");
        ScreenMirrorProto.MirrorInfoEntity.Builder builder = ScreenMirrorProto.MirrorInfoEntity.newBuilder()
            .setScreenWidth(screenWidth)
            .setScreenHeight(screenHeight)
            .setMirrorSizePercent(mirrorSizePercent)
            .setIsPortrait(isPortrait)
            .setThroughUdp(MirrorController.getInstance().isUdpMode())
            .setCaptureHeight(captureHeight)
            .setCaptureWidth(captureWidth);
        // Codec info is left unset when absent, which is the case for the shorter constructor.
        if(null!=codecInfo){
            builder.setCodecInfo(codecInfo);
        }
        
        // On Android 10 and later the option is 1 when the controller has audio enabled and 2
        // otherwise; below Android 10 it is always 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(MirrorController.getInstance().isAudioEnabled())
                builder.setAudioOption(1);
            else
                builder.setAudioOption(2);
        } else {
            builder.setAudioOption(3);
        }
        this.builtMessage = builder.build();
    }

    /**
     * Sends no codec info and a capture size of 0 by 0.
     */
    public MirrorBeginRequestProcessor(int screenWidth, int screenHeight, float mirrorSizePercent, boolean isPortrait) {
       this(screenWidth, screenHeight, mirrorSizePercent, isPortrait, null, 0,0);
    }

    @Override
    public void onResult(PackageProto.FeedbackEntity feedbackEntity) {
        try {
            // Accepted only when the feedback is not a refusal and its error is Ok; anything else
            // stops mirroring as unsupported.
            if (feedbackEntity.getType() != PackageProto.FeedbackType.Refuse && feedbackEntity.getError() == PackageProto.FeedbackError.Ok) {
                this.logger.info("onResult: startCaptureScreen");
                // If no service is available, connectRemoteService is called before capture is
                // started.
                if (MirrorController.getInstance().getService() == null){
                    MirrorController.getInstance().connectRemoteService();
                }
                MirrorController.getInstance().getService().startCaptureScreen();
                return;
            }
            this.logger.info("onResult: UnsupportedOperation");
            MirrorController.getInstance().getService().stopMirrorImpl(MirrorStatus.UnsupportedOperation, "MirrorBeginRequestProcessor-onResult");
        } catch (Exception ex) {
            this.logger.info("MirrorBeginRequestProcessor onResult , ex:" + ex.toString());
        }
    }

    @Override
    protected Pair createContentEntity() {
        return new Pair<>(PackageProto.EntityType.ScreenMirrorBegin, this.builtMessage);
    }

    @Override
    public String toString() {
        return super.toString() + this.builtMessage.toString();
    }
}
