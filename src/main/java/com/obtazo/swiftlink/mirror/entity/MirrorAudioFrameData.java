/*
 * Reuses MirrorFrameData's handling of a captured audio buffer and overrides only the factory
 * hook. Each frame request the base class asks for is therefore an AppAudioFrame with the same
 * flags, index, data, chunk position, sizes, timestamp and chunk flag the hook receives.
 */
package com.obtazo.swiftlink.mirror.entity;

import com.google.protobuf.ByteString;

import app.mirror.AppAudioFrame;
import app.mirror.ScreenMirrorFrame;

import java.nio.ByteBuffer;

/**
 * One captured audio buffer; it is sent as AppAudioFrame packages instead of screen frames.
 */
public class MirrorAudioFrameData extends MirrorFrameData {

    public MirrorAudioFrameData(ByteBuffer data, int flags, int index, long presentationTime, boolean needChunkMsg) {
        super(data, flags, index, presentationTime, needChunkMsg);
    }

    @Override
    protected ScreenMirrorFrame getFrameDataRequestProcessor(int flags, int index, ByteString data, int chunkIndex, int chunkCount, int totalSize, long presentationTime, boolean chunkMsg) {
        return new AppAudioFrame(flags, index, data, chunkIndex, chunkCount, totalSize, presentationTime, chunkMsg);
    }
}
