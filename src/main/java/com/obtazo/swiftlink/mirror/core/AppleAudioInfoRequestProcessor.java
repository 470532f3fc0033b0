/*
 * Describes one fixed audio format (Android client, 44100 Hz, one channel, 16 bits per channel)
 * and supplies it as audio-format data through createContentEntity. The entity is built once in
 * the constructor and reused. No response is requested, and feedback is ignored.
 */
package com.obtazo.swiftlink.mirror.core;

import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.impl.BaseRequestProcessor;

import org.apache.log4j.Logger;

public class AppleAudioInfoRequestProcessor extends BaseRequestProcessor {
    private static Logger sLogger = Logger.getLogger(AppleAudioInfoRequestProcessor.class);
    /**
     * Immutable once built, so every createContentEntity and toString call shares this single
     * instance.
     */
    ScreenMirrorProto.AudioInfoEntity sEntity;
    public AppleAudioInfoRequestProcessor() {
        ScreenMirrorProto.AudioInfoEntity.Builder builder = ScreenMirrorProto.AudioInfoEntity.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.Android);
        builder.setSampleRate(44100);
        builder.setChannels(1);
        builder.setBitsPerChannel(16);
        sEntity = builder.build();
    }

    @Override
    public boolean needResponse() {
        // Reports that this request needs no reply.
        return false;
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity() {
        return new Pair(PackageProto.EntityType.EntityType_AudioFormatData, sEntity);
    }

    @Override
    public String toString() {
        // Appends the format fields to the base description for logging.
        return super.toString() + sEntity.toString();
    }

    /**
     * Deliberately empty, because feedback for this request is not acted on.
     */
    @Override
    public void onResult(PackageProto.FeedbackEntity feedbackEntity) {

    }
}
