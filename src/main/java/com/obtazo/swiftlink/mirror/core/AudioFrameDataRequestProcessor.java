/*
 * Tags the audio frame entity built by FrameDataRequestProcessor as app audio data. A second
 * method pairs the same entity with NoneType instead.
 */
package com.obtazo.swiftlink.mirror.core;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

public class AudioFrameDataRequestProcessor extends FrameDataRequestProcessor {
    /**
     * All arguments go unchanged to the superclass, which sets mMirrorDataEntity.
     */
    public AudioFrameDataRequestProcessor(int sampleRate, int channels, ByteString data, int timeStamp, int frameCount, int autoId, long localTime, boolean isDone) {
        super(sampleRate, channels, data, timeStamp, frameCount, autoId, localTime, isDone);
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity() {
        return new Pair(PackageProto.EntityType.EntityType_AppAudioData, mMirrorDataEntity);
    }

    /**
     * Carries the same payload as createContentEntity; only the entity type differs.
     */
    public Pair<PackageProto.EntityType, GeneratedMessageV3> CreateContentEntityForOld() {
        return new Pair(PackageProto.EntityType.NoneType, mMirrorDataEntity);
    }

}
