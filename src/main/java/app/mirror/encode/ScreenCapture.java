package app.mirror.encode;

import android.media.projection.MediaProjection;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;

/**
 * Implementations here need setup before start or getCaptureInfo, and stop ends the capture
 * session.
 */
public interface ScreenCapture  {
    void addListener(ScreenFrameListener l);
    void removeListener(ScreenFrameListener l);
    void setup(MediaProjection projection, ScreenCaptureInfo captureInfo);
    MirrorBeginRequestProcessor getCaptureInfo();
    void changeSize(ScreenCaptureInfo captureInfo);
    void start();
    void setDisplaySize(int screenWidth, int screenHeight);
    void stop();
    void restart();
}
