package com.obtazo.swiftlink.mirror.entity;

import android.util.Range;

/**
 * What the receiver's decoder accepts, from its ClientInfo: frame rate, width and height ranges,
 * alignments and the frame rate it expects. The empty form stands for a receiver that sent none:
 * 0..0 ranges and an alignment of 2.
 */
public class CodecCapabilities {
    private Range<Integer> frameRateRange;
    private Range<Float> mirrorSizeRange;
    private Range<Integer> bitRateRange;
    private Range<Integer> widthRange = new Range<>(0, 0);
    private Range<Integer> heightRange = new Range<>(0, 0);
    private int widthAlignment = 2;
    private int heightAlignment = 2;
    private int expectFrame = 24;

    public CodecCapabilities() {
    }

    public CodecCapabilities(Range<Integer> frameRateRange, Range<Float> mirrorSizeRange, Range<Integer> bitRateRange,
                             Range<Integer> widthRange, Range<Integer> heightRange, int widthAlignment, int heightAlignment, int expectFrame) {
        this.frameRateRange = frameRateRange;
        this.mirrorSizeRange = mirrorSizeRange;
        this.bitRateRange = bitRateRange;
        this.widthRange = widthRange;
        this.heightRange = heightRange;
        this.widthAlignment = widthAlignment;
        this.heightAlignment = heightAlignment;
        this.expectFrame = expectFrame;
    }

    public void SetFrameRate(Range<Integer> frameRateRange) {
        this.frameRateRange = frameRateRange;
    }

    public Range<Integer> getFrameRateRange() {
        return frameRateRange;
    }

    public Range<Integer> getWidthRange() {
        return widthRange;
    }

    public Range<Integer> getHeightRange() {
        return heightRange;
    }

    public int getWidthAlignment() {
        return widthAlignment;
    }

    public int getHeightAlignment() {
        return heightAlignment;
    }

    public int getExpectFrame() {
        return expectFrame;
    }
}
