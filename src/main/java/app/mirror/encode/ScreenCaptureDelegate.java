/*
 * Forwards every ScreenCapture call to an FpsSupportEncoder that setup creates, each one under
 * this instance's lock. Calls before setup or after stop do nothing, and getCaptureInfo then
 * returns null.
 */
package app.mirror.encode;

import android.media.projection.MediaProjection;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;

import encoder.FpsSupportEncoder;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;

public class ScreenCaptureDelegate extends BaseScreenCapture {
    private FpsSupportEncoder core;

    @Override
    public void changeSize(ScreenCaptureInfo newCaptureInfo) {
        synchronized (this) {
            if (core != null) {
                core.changeSize(newCaptureInfo);
            }
        }
    }

    @Override
    public void setDisplaySize(int screenWidth, int screenHeight) {
        synchronized (this) {
            if (core != null) {
                core.adjustQuality(screenWidth, screenHeight);
            }
        }
    }

    @Override
    public MirrorBeginRequestProcessor getCaptureInfo() {
        synchronized (this) {
            if (core != null) {
                return core.getBeginRequest();
            }
        }
        return null;
    }

    @Override
    public void setup(MediaProjection projection, ScreenCaptureInfo captureInfo) {
        synchronized (this) {
            // A second setup while an encoder exists is ignored, so the first projection and
            // captureInfo stay in effect.
            if (core == null) {
                core = new FpsSupportEncoder(this, projection, captureInfo);
            }
        }
    }

    @Override
    public void restart() {
        synchronized (this) {
            if (core != null) {
                core.restart();
            }
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            if (core != null) {
                core.start();
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (core != null) {
                core.stop();
                // Cleared so the next session needs setup again before start.
                core = null;
            }
        }
    }
}
