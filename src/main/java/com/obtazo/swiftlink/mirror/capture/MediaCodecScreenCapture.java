/*
 * Delegates screen capture to one FPSSupportEncoder, forwarding start, stop, size changes and
 * bitrate feedback to it under the instance lock. init creates the encoder only when none exists,
 * and stopCaptureScreen stops and discards it, so init must run again before another start.
 */
package com.obtazo.swiftlink.mirror.capture;

import android.media.projection.MediaProjection;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;

/**
 * 利用MediaCodec实现的截屏
 */
public class MediaCodecScreenCapture extends BaseScreenCapture {
    private FPSSupportEncoder mFPSSupportEncoder;

    @Override
    public void init(MediaProjection mediaProjection, ScreenCaptureInfo captureInfo) {
        synchronized (this) {
            if (mFPSSupportEncoder == null) {
                mFPSSupportEncoder = new FPSSupportEncoder(this, mediaProjection, captureInfo);
            }
        }
    }

    @Override
    public MirrorBeginRequestProcessor getMirrorBeginRequestProcessor() {
        synchronized (this) {
            if (mFPSSupportEncoder != null) {
                return mFPSSupportEncoder.getBeginRequest();
            }
        }
        // Null when init has not run or capture was stopped.
        return null;
    }

    @Override
    public void startCaptureScreen() {
        synchronized (this) {
            if (mFPSSupportEncoder != null) {
                mFPSSupportEncoder.startEncode();
            }
        }
    }

    @Override
    public void stopCaptureScreen() {
        synchronized (this) {
            if (mFPSSupportEncoder != null) {
                mFPSSupportEncoder.stopEncode();
                // Dropping the encoder makes every later call a no-op until init builds a new one.
                mFPSSupportEncoder = null;
            }
        }
    }


    @Override
    public void changeSize(ScreenCaptureInfo captureInfo) {
        synchronized (this) {
            if (mFPSSupportEncoder != null) {
                mFPSSupportEncoder.changeSize(captureInfo);
            }
        }
    }

    @Override
    public void changeBitrate(int mCurrent, int mAverage) {

        synchronized (this) {
            if (mFPSSupportEncoder != null) {
                mFPSSupportEncoder.checkFeedback(mCurrent, mAverage);
            }
        }

    }
}
