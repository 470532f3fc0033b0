/*
 * Parses each frame-data package and puts the frame into the current MirrorService's frame pool.
 * While the app is connected and encoding is in use, it may reply with a Received feedback that
 * carries frame info as JSON. For MAC clients no feedback is sent. For other clients, feedback is
 * throttled through the static lastFrameTime, so it is sent at most once every 500 ms. Parse
 * errors are printed and produce no feedback.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.util.FeedbackInfo;

import app.mirror.FeedbackHandler;
import app.mirror.PackageHandler;
import app.mirror.PackageProcessor;

import org.apache.log4j.Logger;

import app.network.CommonUtils;
import app.network.FrameCounter;

public class ScreenMirrorDataProcessor implements PackageProcessor {
    private static Logger logger = Logger.getLogger("ScreenMirrorDataProcessor");
    /**
     * Written by ScreenMirrorBeginProcessor from each accepted begin package.
     */
    static boolean throughUdp = false;
    static boolean debugEnabled = false;
    /**
     * Start of the current feedback window in milliseconds; 0 means no frame seen yet, and being
     * static it is shared by every instance.
     */
    static long lastFrameTime=0;

    @Override
    public PackageHandler process( PackageProto.PackageEntity entity,boolean crypt) {
        try {
            ScreenMirrorProto.FrameDataEntity frame = ScreenMirrorProto.FrameDataEntity.parseFrom(entity.getContent());
            if (debugEnabled)
                logger.debug("frame data, Index:" + frame.getFrameIndex() + " Type:" + frame.getDataType() + " " + frame.getPackageIndex() + "/" + frame.getPackageTotal() + " " + frame.getTotalLength());
            MirrorService mirrorService = MirrorManager.getInstance().getMirrorService();
            if (mirrorService != null) {
                mirrorService.getFramePool().putFrameData(frame);
            }

            if(MirrorApplication.getInstance().isConnected()){
                if(MirrorManager.getInstance().isUseEncoding()&&MirrorManager.getInstance().getMirrorService() != null){
                    ScreenMirrorProto.ClientInfo clientInfo= MirrorManager.getInstance().getMirrorService().getClientInfo();
                    if(clientInfo!=null&&clientInfo.getType().equals(ScreenMirrorProto.ClientType.MAC)){
                        String pcClientMinVersion = "2.0.17(121)";
                        CommonUtils.compareVersions(pcClientMinVersion,clientInfo.getVersion());
                        return null;
                    }else{
                        // The window restarts on the first frame or after a gap of more than 5000
                        // ms, so a resumed stream waits a full interval before its first feedback.
                        if(lastFrameTime==0||Math.abs(System.currentTimeMillis()-lastFrameTime)>5000){
                            lastFrameTime=System.currentTimeMillis();
                        }
                        // Example: with lastFrameTime 1000, a frame at 1600 is 600 ms later, so
                        // feedback goes out and the window moves to 1600; a frame at 1900 is only
                        // 300 ms later and gets none.
                        if(System.currentTimeMillis()-lastFrameTime>500){
                            lastFrameTime=System.currentTimeMillis();
                            // Pairs the incoming frame's index with the count held by
                            // FrameCounter.
                            String info = FeedbackInfo.CreateFrameInfoAsJson(frame.getFrameIndex(), FrameCounter.getInstance().getFrameCount());
                            return new FeedbackHandler(entity.getId(), PackageProto.FeedbackType.Received, info);
                        }
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // A frame that fails to parse is skipped; the method returns null, so no feedback is
            // sent.
            e.printStackTrace();
        }
        return null;
    }
}
