/*
 * Announces a fixed audio format to the peer as an AudioFormatData package. The constructor builds
 * the entity once, and createContentEntity returns that same message for every send. The processor
 * declares that it needs no response, and onResult ignores any feedback.
 */
package com.obtazo.swiftlink.mirror.core;

import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.impl.BaseRequestProcessor;

import org.apache.log4j.Logger;

public class RawAudioInfoRequestProcessor extends BaseRequestProcessor {
    private static Logger sLogger = Logger.getLogger(RawAudioInfoRequestProcessor.class);
    /**
     * Built once in the constructor; built protobuf messages are immutable, so every send shares
     * this one instance.
     */
    ScreenMirrorProto.AudioInfoEntity sEntity;

    public RawAudioInfoRequestProcessor() {
        ScreenMirrorProto.AudioInfoEntity.Builder builder = ScreenMirrorProto.AudioInfoEntity.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.Android);
        builder.setSampleRate(44100);
        builder.setChannels(1);
        builder.setFormatID(0);
        builder.setBitsPerChannel(16);
        sEntity = builder.build();
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity() {
        return new Pair<>(PackageProto.EntityType.EntityType_AudioFormatData, sEntity);
    }

    @Override
    public String toString() {
        return super.toString() + sEntity.toString();
    }

    @Override
    public boolean needResponse() {
        return false;
    }

    @Override
    public void onResult(PackageProto.FeedbackEntity feedbackEntity) {
    }
}
