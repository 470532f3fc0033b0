package com.obtazo.swiftlink.mirror.tv.mirror;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.PlaybackParams;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/** Stand-ins for the phone's display and speaker and decoder, which Robolectric does not have. */
final class DeviceStandIns {
    static final AtomicInteger postedFrames = new AtomicInteger();

    /** The display behind a SurfaceView: a real Surface over a SurfaceTexture and a canvas to draw on. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The speaker: a track whose playback parameters exist, at normal speed, as on a device. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @Implementation
        @Override
        protected PlaybackParams getPlaybackParams() {
            return super.getPlaybackParams() != null ? super.getPlaybackParams() : new PlaybackParams().setSpeed(1f).setPitch(1f);
        }
    }

    /** The video decoder: as on a device, a callback set after configure (and before start) makes it asynchronous. */
    @Implements(MediaCodec.class)
    public static class Decoder extends ShadowMediaCodec {
        @Implementation
        @Override
        protected void native_setCallback(MediaCodec.Callback callback) {
            super.native_setCallback(callback);
            ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
        }
    }

    static final class Holder implements SurfaceHolder {
        final Set<Callback> callbacks = new CopyOnWriteArraySet<>();
        final Surface surface = new Surface(new SurfaceTexture(false));

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return surface.lockCanvas(null); }
        @Override public Canvas lockCanvas(Rect dirty) { return surface.lockCanvas(dirty); }
        @Override public void unlockCanvasAndPost(Canvas canvas) {
            surface.unlockCanvasAndPost(canvas);
            postedFrames.incrementAndGet();
        }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, 1080, 1920); }
        @Override public Surface getSurface() { return surface; }
    }
}
