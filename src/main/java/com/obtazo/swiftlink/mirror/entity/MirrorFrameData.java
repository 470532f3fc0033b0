/*
 * Wraps one encoded media buffer with its flags, frame index and presentation time, and splits it
 * into ScreenMirrorFrame messages at construction. If chunking is requested and the buffer is not
 * codec config, the data is cut into pieces no larger than SocketPacket.getMaxDataLength(0).
 * Otherwise a single message carries all of it. Copying consumes the buffer, so getData afterwards
 * returns a buffer with nothing remaining.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.media.MediaCodec;

import com.google.protobuf.ByteString;

import app.mirror.ScreenMirrorFrame;

import com.obtazo.swiftlink.mirror.socket.SocketPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MirrorFrameData {
    private int mFrameIndex;
    private int mFlags;
    private long mPresentationTime;
    private ByteBuffer mData;
    protected List<ScreenMirrorFrame> mFrameDataRequestList;

    public MirrorFrameData(ByteBuffer data, int flags, int index, long presentationTime, boolean needChunkMsg) {
        this.mData = data;
        this.mFlags = flags;
        this.mFrameIndex = index;
        this.mPresentationTime = presentationTime;
        prepareRequest(needChunkMsg);
    }

    private void prepareRequest(boolean needChunkMsg) {
        // Codec config frames are never chunked, even when chunking is requested.
        if (!needChunkMsg || this.mFlags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            needChunkMsg = false;
        } else {
            needChunkMsg = true;
        }
        this.mFrameDataRequestList = new ArrayList<>();
        // The size is read before any copying, because each copy advances the buffer's position.
        int dataSize = this.mData.remaining();
        int index = 0;
        if (needChunkMsg) {
            int chunkSize = SocketPacket.getMaxDataLength(0);
            // Ceiling division: 2500 bytes with a 1000-byte chunk size gives 2 full chunks plus
            // one of 500, so chunkCount is 3.
            int chunkCount = dataSize / chunkSize;
            if (dataSize % chunkSize > 0) {
                chunkCount++;
            }
            int restSize = dataSize;
            int i = 0;
            while (restSize > 0) {
                int currentChunkSize = Math.min(restSize, chunkSize);
                this.mFrameDataRequestList.add(getFrameDataRequestProcessor(this.mFlags, this.mFrameIndex, ByteString.copyFrom(this.mData, currentChunkSize), i, chunkCount, dataSize, this.mPresentationTime, true));
                // copyFrom advanced the position by currentChunkSize, so remaining gives the bytes
                // still left. An empty buffer produces no messages here.
                restSize = this.mData.remaining();
                i++;
            }
            return;
        }
        // Single-message path: chunk 0 of 1, carrying every remaining byte with chunkMsg false.
        this.mFrameDataRequestList.add(getFrameDataRequestProcessor(this.mFlags, this.mFrameIndex, ByteString.copyFrom(this.mData), 0, 1, dataSize, this.mPresentationTime, false));
    }

    /**
     * Subclasses may override this to build each message differently.
     */
    protected ScreenMirrorFrame getFrameDataRequestProcessor(int flags, int index, ByteString data, int chunkIndex, int chunkCount, int totalSize, long presentationTime, boolean chunkMsg) {
        return new ScreenMirrorFrame(flags, index, data, chunkIndex, chunkCount, totalSize, presentationTime, chunkMsg);
    }

    public ByteBuffer getData() {
        return this.mData;
    }

    public int getFlag() {
        return this.mFlags;
    }

    public List<ScreenMirrorFrame> getFrameDataRequestList() {
        return this.mFrameDataRequestList;
    }

    public int getmFrameIndex() {
        return this.mFrameIndex;
    }

    public boolean isConfigFrame() {
        return this.mFlags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
    }
}
