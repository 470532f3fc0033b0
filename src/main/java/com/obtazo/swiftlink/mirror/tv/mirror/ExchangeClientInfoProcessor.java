package com.obtazo.swiftlink.mirror.tv.mirror;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import app.mirror.FeedbackHandler;
import app.mirror.PackageHandler;
import app.mirror.PackageProcessor;

import org.apache.log4j.Logger;

public class ExchangeClientInfoProcessor implements PackageProcessor {

    private static Logger logger = Logger.getLogger("ExchangeClientInfoProcessor");

    @Override
    public PackageHandler process(PackageProto.PackageEntity paramPackageEntity, boolean paramBoolean) {
        try {
            MirrorManager localMirrorManager = MirrorManager.getInstance();
            localMirrorManager.recordStartTime();
            ScreenMirrorProto.ClientInfo localClientInfo1 = ScreenMirrorProto.ClientInfo.parseFrom(paramPackageEntity.getContent());
            logger.debug("Receive exchange client info:" + localClientInfo1.toString());

            ScreenMirrorProto.ClientInfo localClientInfo2 = localMirrorManager.buildClientInfo(localClientInfo1.getVideoCapabilities().getFormat(), localClientInfo1.getScreenWidth(), localClientInfo1.getScreenHeight(), localClientInfo1.getType(), localClientInfo1.getAdaptiveImageQuality(), localClientInfo1.getVersion());
            if (localMirrorManager.getMirrorService() != null) {
                localMirrorManager.getMirrorService().setClientInfo(localClientInfo1);
            }
            logger.debug("Send self exchange client info:" + localClientInfo2.toString());
            return new FeedbackHandler(paramPackageEntity.getId(), localClientInfo2.toByteArray());
        } catch (InvalidProtocolBufferException localInvalidProtocolBufferException) {
            localInvalidProtocolBufferException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new FeedbackHandler(paramPackageEntity.getId(), PackageProto.FeedbackError.ParseProtoFailed);
    }
}
