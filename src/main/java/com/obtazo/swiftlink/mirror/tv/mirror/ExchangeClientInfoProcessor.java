/*
 * Answers the peer's client-info exchange package. It parses the peer's ClientInfo and asks
 * MirrorManager to build this side's ClientInfo from the peer's video format, screen size, type,
 * adaptive quality flag and version. It stores the peer's info on the running MirrorService and
 * replies with this side's info as feedback tied to the incoming package id. Any failure produces
 * a ParseProtoFailed feedback instead.
 */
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
    public PackageHandler process(PackageProto.PackageEntity packageEntity, boolean tcp) {
        try {
            MirrorManager mirrorManager = MirrorManager.getInstance();
            // Runs before parsing, so the start time is recorded even when the content turns out
            // to be malformed.
            mirrorManager.recordStartTime();
            ScreenMirrorProto.ClientInfo remoteClientInfo = ScreenMirrorProto.ClientInfo.parseFrom(packageEntity.getContent());
            logger.debug("Receive exchange client info:" + remoteClientInfo.toString());

            // The reply depends on the peer's values, so it must be built after parsing and from
            // the remote info.
            ScreenMirrorProto.ClientInfo selfClientInfo = mirrorManager.buildClientInfo(remoteClientInfo.getVideoCapabilities().getFormat(), remoteClientInfo.getScreenWidth(), remoteClientInfo.getScreenHeight(), remoteClientInfo.getType(), remoteClientInfo.getAdaptiveImageQuality(), remoteClientInfo.getVersion());
            // With no service yet, the peer info is not kept, but the reply is still sent;
            // getVideoCapabilities on the service would then fail until some later exchange stores
            // it.
            if (mirrorManager.getMirrorService() != null) {
                mirrorManager.getMirrorService().setClientInfo(remoteClientInfo);
            }
            logger.debug("Send self exchange client info:" + selfClientInfo.toString());
            // Reusing the request's package id lets the sender match this reply to its request.
            return new FeedbackHandler(packageEntity.getId(), selfClientInfo.toByteArray());
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception; both catch blocks fall through to this same error
        // reply.
        return new FeedbackHandler(packageEntity.getId(), PackageProto.FeedbackError.ParseProtoFailed);
    }
}
