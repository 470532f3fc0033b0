/*
 * Contract for screen capture: init with a MediaProjection and capture info, register listeners
 * for data, start and stop capture, change size or bitrate, and get the begin request for the
 * receiver.
 */
package com.obtazo.swiftlink.mirror.capture;

import android.media.projection.MediaProjection;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;

public interface IScreenCapture {

    void changeSize(ScreenCaptureInfo screenCaptureInfo);

    void changeBitrate(int dpi, int birate);

    void init(MediaProjection mediaProjection, ScreenCaptureInfo screenCaptureInfo);

    void registerOnScreenDataListener(OnScreenCaptureListener onScreenCaptureListener);

    void unregisterOnScreenDataListener(OnScreenCaptureListener onScreenCaptureListener);

    void startCaptureScreen();

    void stopCaptureScreen();

    MirrorBeginRequestProcessor getMirrorBeginRequestProcessor();
}
