/*
 * Captures the screen through a MediaProjection virtual display, redraws each frame with OpenGL
 * into a MediaCodec input surface at a capped rate, and hands the encoded output to the owning
 * BaseScreenCapture. getBeginRequest fixes the bitrate and frame rate. startEncode then spawns a
 * work thread that builds the EGL context, the SurfaceTexture, the encoder and the virtual display
 * in that order, and onFrameAvailable wakes that thread through mSync. Encoded buffers arrive on
 * the codec callback and are stamped with an index and a send time. checkFeedback later compares
 * those times with the arrival of feedback to step the mirror quality up or down.
 */
package com.obtazo.swiftlink.mirror.capture;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;
import com.obtazo.swiftlink.mirror.core.MirrorError;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.core.MirrorMediaFormat;
import com.obtazo.swiftlink.mirror.core.MirrorQuality;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.util.LimitedSizeMap;
import com.serenegiant.glutils.EGLBase;
import com.serenegiant.glutils.GLDrawer2D;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class FPSSupportEncoder implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Monitor the work thread waits on; onFrameAvailable sets mIsFrameAvailable and notifies under
     * it, so a signal arriving between the check and the wait is not lost.
     */
    private final Object mSync = new Object();
    /**
     * Serializes the codec output callback with releaseSurface, so output buffers are never read
     * from an encoder that is being stopped and released.
     */
    private final Object mEncoderLock = new Object();
    /**
     * Key-frame interval in seconds, sent to the receiver in the begin request and set on the
     * codec format.
     */
    private static final int I_FRAME_INTERVAL = 2;
    private static Logger mLogger = Logger.getLogger(FPSSupportEncoder.class);
    /**
     * True while the work thread should run; stopThread clears it, and the loop, the frame
     * listener and checkFeedback all check it.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private AtomicBoolean mIsFrameAvailable = new AtomicBoolean(false);
    /**
     * Set by stopEncode; once true, startEncode refuses to start again.
     */
    private AtomicBoolean mHasStopped = new AtomicBoolean(false);
    private WorkThread mWorkThread = null;
    private EGLBase mEGLBase = null;
    /**
     * 1x1 offscreen surface that keeps the EGL context current between draws, so updateTexImage
     * and the texture calls have a context.
     */
    private EGLBase.IEglSurface mEGLHolder = null;
    private GLDrawer2D mGLDrawer2D = null;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mSurface = null;
    /**
     * EGL window surface wrapping the codec's input surface; drawing to it and swapping submits a
     * frame to the encoder.
     */
    private EGLBase.IEglSurface mEncoderSurface = null;
    private int mTextureId = 0;
    /**
     * 4x4 transform from the SurfaceTexture, refreshed for each sent frame and passed to the
     * drawer.
     */
    private final float[] mTextureMatrix = new float[16];
    private VirtualDisplay mVirtualDisplay = null;
    private MediaProjection mMediaProjection = null;
    private BaseScreenCapture mScreenCapture = null;
    private ScreenCaptureInfo mScreenCaptureInfo = null;
    private Handler mHandler = null;

    private long prevOutputPTSUs;
    private MediaCodec mEncoder = null;

    private long mFirstFrameTime;
    private int mFrameIndex = 0;
    /**
     * Set by getBeginRequest and read by createEncoder and the work thread; it must be non-zero
     * before the thread starts, since the thread divides 1000 by it.
     */
    int frameRate = 0;

    /**
     * Send time per frame index, written on the codec callback and read by checkFeedback; every
     * access synchronizes on the map itself.
     */
    private LimitedSizeMap<Integer, Long> manufactureDateMap = new LimitedSizeMap<>(200);
    static String TAG = "MediaCodec";
    /**
     * checkFeedback raises quality once fluencyCount exceeds UP_changeCount and lowers it once
     * alterCount exceeds DOWN_changeCount.
     */
    private static int UP_changeCount = 40;
    private static int DOWN_changeCount = 25;

    FPSSupportEncoder(BaseScreenCapture screenCapture, MediaProjection mediaProjection, ScreenCaptureInfo info) {
        mScreenCapture = screenCapture;
        mMediaProjection = mediaProjection;
        mScreenCaptureInfo = info;
    }

    /**
     * Picks the bitrate and frame rate from the capture info and wraps them with the screen and
     * capture sizes. Without a media format the bitrate is width times height times
     * BIT_RATE_RATIO, e.g. 1280 x 720 x 4 = 3,686,400, and the frame rate comes from
     * MirrorManager. It also stores frameRate, which createEncoder and WorkThread rely on, so this
     * must run before startEncode.
     */
    MirrorBeginRequestProcessor getBeginRequest() {
        mLogger.info("getBeginRequest capturePercent:" + mScreenCaptureInfo.capturePercent);
        int captureHeight = mScreenCaptureInfo.captureHeight;
        int captureWidth = mScreenCaptureInfo.captureWidth;
        int screenWidth = mScreenCaptureInfo.screenWidth;
        int screenHeight = mScreenCaptureInfo.screenHeight;
        int bitRate;
        if (mScreenCaptureInfo.mirrorMediaFormat != null) {
            bitRate = mScreenCaptureInfo.mirrorMediaFormat.getBirate();
            frameRate = mScreenCaptureInfo.mirrorMediaFormat.getFrameRate();
        } else {
            bitRate = captureWidth * captureHeight * BIT_RATE_RATIO;
            frameRate = MirrorManager.getInstance().getDefaultFrameRate();
        }
        ScreenMirrorProto.CodecInfoEntity codecInfoEntity = ScreenMirrorProto.CodecInfoEntity.newBuilder()
                .setFormat(MirrorManager.getInstance().getEncoderFormat())
                .setBitRate(bitRate)
                .setFrameRate(frameRate)
                .setIFrameInterval(I_FRAME_INTERVAL).build();
        MirrorBeginRequestProcessor proto = new MirrorBeginRequestProcessor(screenWidth, screenHeight,
                mScreenCaptureInfo.capturePercent, mScreenCaptureInfo.isPortrait, codecInfoEntity,
                captureWidth, captureHeight);
        return proto;
    }

    /**
     * Start is refused after stopEncode; a second call while running does nothing, because
     * startThread checks mIsRunning.
     */
    void startEncode() {
        synchronized (this) {
            if (!mHasStopped.get()) {
                startThread();
            } else {
                mLogger.error("Encoder has been stopped");
            }
        }
    }

    /**
     * Stops the thread, which releases the encoder and GL objects on its way out, then drops the
     * virtual display; the stopped flag makes this final for this instance.
     */
    void stopEncode() {
        synchronized (this) {
            stopThread();
            releaseProjection();
            mHasStopped.set(true);
        }
    }

    /**
     * Acts only while running: it stops the work thread and swaps in the new info under the same
     * lock. The thread is not restarted here; when startEncode runs again, the new run rebuilds
     * the surfaces and recreates the virtual display at the new size.
     */
    void changeSize(final ScreenCaptureInfo info) {
        mLogger.info("changeSize captureWidth:" + info.captureWidth + " captureHeight:" + info.captureHeight);
        if (mIsRunning.get()) {
            synchronized (this) {
                stopThread();
                mScreenCaptureInfo = info;
            }
        } else {
            mLogger.error("Change size failed, since not running");
        }
    }

    private void startThread() {
        if (!mIsRunning.get()) {
            mLogger.debug("start encode thread begin");
            // The frame-available listener runs on this thread's looper, apart from the work
            // thread that waits for it.
            HandlerThread callbackThread = new HandlerThread(getClass().getName() + "callback");
            callbackThread.start();
            mHandler = new Handler(callbackThread.getLooper());
            // Set before the thread starts, so its loop condition is already true when run begins.
            mIsRunning.set(true);
            mWorkThread = new WorkThread();
            mWorkThread.setName("FPSSupportEncoder");
            mWorkThread.start();
            mLogger.debug("start encode thread end");
        }
    }

    private void stopThread() {
        boolean isRunning = mIsRunning.get();
        if (isRunning) {
            mLogger.debug("stop encode thread begin");
            mIsRunning.set(false);
            try {
                // Interrupting breaks the loop out of mSync.wait, and the join waits up to 3 s for
                // the thread to release the encoder and EGL objects. If the join itself is
                // interrupted, mWorkThread keeps its old value.
                mWorkThread.interrupt();
                mWorkThread.join(3000);
                mWorkThread = null;
            } catch (InterruptedException e) {
                mLogger.error("stop encode thread: " + e.toString());
            }
            // Quitting the callback looper ends frame-available delivery for this run; startThread
            // makes a fresh HandlerThread each time.
            mHandler.getLooper().quit();
            mLogger.debug("stop encode thread end");
        }
    }

    private void initEGL() {
        mEGLBase = EGLBase.createFrom(3, null, false, 0, false);
        mEGLHolder = mEGLBase.createOffscreen(1, 1);
        try {
            // The offscreen surface must be current before initSurface, because creating the
            // texture and the drawer needs a GL context on this thread.
            mEGLHolder.makeCurrent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseEGL() {
        if (mEGLHolder != null) {
            mEGLHolder.release();
        }
        if (mEGLBase != null) {
            mEGLBase.release();
        }
    }

    /**
     * Builds the capture chain: an external texture, a SurfaceTexture on it, and a Surface for the
     * virtual display to draw into, then the encoder and an EGL surface over its input. Any
     * exception or a null encoder surface returns false, so the work thread skips capture and goes
     * straight to release.
     */
    private boolean initSurface() {
        try {
            mGLDrawer2D = new GLDrawer2D(true);
            mTextureId = mGLDrawer2D.initTex();
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            // Sets the size of the frames the virtual display delivers, taken from the current
            // capture info, so a changeSize before the next start takes effect here.
            mSurfaceTexture.setDefaultBufferSize(mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight);
            mSurface = new Surface(mSurfaceTexture);
            mSurfaceTexture.setOnFrameAvailableListener(this, mHandler);

            Surface encoderSurface = createEncoder();
            if (encoderSurface != null) {
                mEncoderSurface = mEGLBase.createFromSurface(encoderSurface);
            } else {
                return false;
            }
        } catch (Exception e) {
            mLogger.error("Fail to init initSurface:" + e.toString());
            return false;
        }
        return true;
    }

    public static final int BIT_RATE_RATIO = 4;

    /**
     * Configures the encoder from the media format, hooks up the output callback, takes its input
     * surface and starts it. createInputSurface has to come after configure and before start. On
     * any failure it reports UnsupportedOperation to the capture and returns null.
     */
    private Surface createEncoder() {
        try {
            // Read once here and captured by the callback, so every frame from this encoder
            // carries the same transport flag.
            boolean isUseUdpTransform = MirrorManager.getInstance().isUseUdp();
            MirrorMediaFormat format = mScreenCaptureInfo.mirrorMediaFormat;
            if (format == null) {
                // Without a media format, the same defaults getBeginRequest sent.
                format = new MirrorMediaFormat(mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight, frameRate,
                        mScreenCaptureInfo.captureWidth * mScreenCaptureInfo.captureHeight * BIT_RATE_RATIO, null);
            }
            mEncoder = createEncoderByQuality(format);
            mEncoder.setCallback(new MediaCodec.Callback() {


                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {

                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    // Holding mEncoderLock and checking mEncoder for null keeps this callback from
                    // touching a codec that releaseSurface has stopped or released.
                    synchronized (mEncoderLock) {
                        try {
                            if (mEncoder != null) {
                                long currentTime = 0;
                                // Index 0 marks the first frame after start or after a format
                                // change; its wall time is kept in mFirstFrameTime.
                                if (mFrameIndex == 0) {
                                    currentTime = System.currentTimeMillis();
                                    mFirstFrameTime = currentTime;
                                } else {
                                    currentTime = System.currentTimeMillis();
                                    long time = currentTime - mFirstFrameTime;
                                }
                                long ptsUs = getPTSUs();
                                ByteBuffer outputBuffer = mEncoder.getOutputBuffer(index);
                                // The send time recorded here under this frame's index is what
                                // checkFeedback subtracts from the time its feedback arrives.
                                synchronized (manufactureDateMap) {
                                    manufactureDateMap.put(mFrameIndex, System.currentTimeMillis());
                                }
                                // pass the encoded data to listener
                                MirrorFrameData mirrorFrameData = new MirrorFrameData(outputBuffer, info.flags, mFrameIndex++, ptsUs, isUseUdpTransform);
                                // reportFrame runs before the buffer goes back to the codec, so
                                // the buffer's data is still valid during that call.
                                mScreenCapture.reportFrame(mirrorFrameData);
                                mEncoder.releaseOutputBuffer(index, false);
                            }
                        } catch (Exception e) {
                            // Exceptions are only logged, so one bad buffer does not end later
                            // callbacks.
                            Log.e("onOutputBufferAvailable : ", e.toString());
                        }
                    }
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    mScreenCapture.reportError(MirrorError.Unknown);
                    mLogger.error("Encode failed:" + e.getMessage());
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat mediaFormat) {
                    // Restarts the numbering, so the next output buffer is index 0 again; this
                    // event carries no frame data.
                    mFrameIndex = 0;
                }
            });
            Surface surface = mEncoder.createInputSurface();
            mEncoder.start();
            return surface;
        } catch (Exception e) {
            mLogger.error("Create Encoder failed:" + e.toString());
            mScreenCapture.reportError(MirrorError.UnsupportedOperation);
        }
        return null;
    }


    /**
     * get next encoding presentationTimeUs
     */
    private long getPTSUs() {
        // Microseconds from System.nanoTime. A result below prevOutputPTSUs is raised to exactly
        // that value, e.g. 900 against 1000 gives 1000, so timestamps never fall below it.
        long result = System.nanoTime() / 1000L;
        // presentationTimeUs should be monotonic
        if (result < prevOutputPTSUs) {
            result += (prevOutputPTSUs - result);
        }
        return result;
    }

    /**
     * Releases the drawer, surfaces and texture, then stops and releases the codec under
     * mEncoderLock. Any exception is logged and skips the releases after it.
     */
    private void releaseSurface() {
        try {
            if (mGLDrawer2D != null) {
                mGLDrawer2D.release();
                mGLDrawer2D = null;
            }
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
            }
            if (mEncoderSurface != null) {
                mEncoderSurface.release();
                mEncoderSurface = null;
            }

            // The output callback checks the nulled mEncoder inside the same lock, so a late
            // callback after this point does nothing.
            if (mEncoder != null) {
                synchronized (mEncoderLock) {
                    mEncoder.stop();
                    mEncoder.release();
                    mEncoder = null;
                }
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage());
        }
    }

    /**
     * Only the virtual display is released here; each thread start recreates it.
     */
    private void releaseProjection() {
        try {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
        } catch (Exception e) {
            mLogger.warn(e.getMessage());
        }
    }

    /**
     * Quality ladder from lowest to highest; qualityIndex starts at 3, Ultra, so the first
     * possible change is a step down.
     */
    private MirrorQuality mirrorQualities[] = new MirrorQuality[]{MirrorQuality.Low, MirrorQuality.Normal, MirrorQuality.High, MirrorQuality.Ultra};
    private int qualityIndex = 3;
    public final int UP_SIZE = 1;
    public final int DOWN_SIZE = 2;

    /**
     * Moves one step along the ladder and asks MirrorManager to resize. Nothing happens at either
     * end of the ladder, or for any value other than UP_SIZE and DOWN_SIZE.
     */
    public void changeSize(int change) {
        if (change == DOWN_SIZE) {
            if (qualityIndex > 0) {
                MirrorQuality quality = mirrorQualities[--qualityIndex];
                MirrorManager.getInstance().resizeMirror(quality);
                mLogger.info("change_size down quality  " + quality);
            }
        } else if (change == UP_SIZE) {
            if (qualityIndex < 3) {
                MirrorQuality quality = mirrorQualities[++qualityIndex];
                MirrorManager.getInstance().resizeMirror(quality);
                mLogger.info("change_size up quality  " + quality);

            }
        }
    }

    private Integer alterCount = 0;
    private Integer fluencyCount = 0;

    /**
     * Measures the delay between sending frame packageIndex and this feedback. Under 150 ms counts
     * as fluent and clears alterCount. Over 900 ms lowers fluencyCount and adds 1 to alterCount,
     * or 2 at 2500 ms or more. Anything in between clears both, and an index with no recorded time
     * adds 1 to alterCount. For example, 26 feedbacks at 1000 ms take alterCount to 26, above 25,
     * so quality drops and alterCount falls to 16; ten more slow ones drop it again.
     */
    public void checkFeedback(int frameIndex, int packageIndex) {
        if (!mIsRunning.get()) {
            mLogger.info(" don't change when encoder is not running");
            return;
        }
        long currentTime = System.currentTimeMillis();
        Long feedbackTime;
        synchronized (manufactureDateMap) {
            feedbackTime = manufactureDateMap.get(packageIndex);
        }
        if (feedbackTime == null) {
            alterCount++;
        } else {
            long spendTime = currentTime - feedbackTime;
            if (spendTime < 150) {
                fluencyCount = fluencyCount + 1;
                alterCount = 0;
            } else if (spendTime > 900) {
                fluencyCount = fluencyCount - 1;
                alterCount++;
                if (spendTime >= 2500) {
                    alterCount += 1;
                }
            } else {
                fluencyCount = 0;
                alterCount = 0;
            }
        }

        // Raising wins when both counters are over their limits; 41 fast feedbacks in a row raise
        // quality one step and restart fluencyCount at 0.
        if (fluencyCount > UP_changeCount) {
            changeSize(UP_SIZE);
            fluencyCount = 0;
        } else if (alterCount > DOWN_changeCount) {
            changeSize(DOWN_SIZE);
            alterCount = alterCount - 10;
        }
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Frames after stopping are ignored. Setting the flag under mSync before notifyAll pairs
        // with the waiting loop, so a frame arriving just before the wait is still seen.
        if (mIsRunning.get()) {
            synchronized (mSync) {
                mIsFrameAvailable.set(true);
                mSync.notifyAll();
            }
        }
    }


    /**
     * Owns the GL context for one run: it sets up EGL, the surfaces, the encoder and the virtual
     * display, loops copying frames, and releases everything when it exits by any path.
     */
    private class WorkThread extends Thread {
        @Override
        public void run() {
            int ignoreFrames = 0;
            // Minimum milliseconds between sent frames, e.g. 1000 / 25 = 40; also the longest
            // single wait for a frame.
            int frames = 1000 / frameRate;
            long currentFrameTime = System.currentTimeMillis();
            initEGL();
            if (initSurface()) {
                boolean crated = false;
                try {
                    // On a restart after changeSize, the old display is released and a new one is
                    // made, pointing at the new Surface with the new size.
                    if (mVirtualDisplay == null) {
                        // AUTO_MIRROR makes the display mirror the default screen into mSurface.
                        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Mirror",
                                mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight,
                                mScreenCaptureInfo.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
                    } else {
                        mVirtualDisplay.release();
                        mVirtualDisplay = null;
                        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Mirror",
                                mScreenCaptureInfo.captureWidth, mScreenCaptureInfo.captureHeight,
                                mScreenCaptureInfo.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
                    }
                    crated = true;
                } catch (Exception e) {
                    mLogger.error("fail to create or resize VirtualDisplay:" + e);
                }
                if (crated) {
                    // Ends when stopThread clears mIsRunning or interrupts the thread, or when the
                    // wait is interrupted.
                    while (mIsRunning.get() && !isInterrupted()) {
                        boolean localIsFrameAvailable = false;
                        synchronized (mSync) {
                            // Takes and clears any pending frame; only without one does the thread
                            // wait, at most frames ms, and then takes whatever arrived.
                            localIsFrameAvailable = mIsFrameAvailable.getAndSet(false);
                            if (!localIsFrameAvailable) {
                                try {
                                    mSync.wait(frames);
                                    localIsFrameAvailable = mIsFrameAvailable.get();
                                    mIsFrameAvailable.set(false);
                                } catch (InterruptedException e) {
                                    mLogger.error("WorkThread: " + e.toString());
                                    break;
                                }
                            }
                        }
                        if (mIsRunning.get() && localIsFrameAvailable) {
                            long currentTime = System.currentTimeMillis();
                            try {
                                // updateTexImage runs for every available frame, skipped ones
                                // included, so the SurfaceTexture keeps consuming frames from the
                                // display.
                                mSurfaceTexture.updateTexImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long cutTime = currentTime - currentFrameTime;
                            // A frame is only sent once ignoreFrames * frames ms have passed since
                            // the thread started; ignoreFrames then moves to the slot after the
                            // current time. With frames = 40, frames go out no sooner than 0, 40,
                            // 80 ms, so a 60 fps screen is cut to about 25 fps.
                            if (cutTime >= frames * ignoreFrames) {
                                ignoreFrames = (int) (cutTime / frames) + 1;
                                mSurfaceTexture.getTransformMatrix(mTextureMatrix);
                                try {
                                    // Draws into the encoder's surface; the swap below hands the
                                    // frame to MediaCodec.
                                    mEncoderSurface.makeCurrent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (mGLDrawer2D != null) {
                                    mGLDrawer2D.draw(mTextureId, mTextureMatrix, 0);
                                }
                                if (mEncoderSurface != null) {
                                    mEncoderSurface.swap();
                                }
                                try {
                                    // Switches back to the offscreen surface so the context stays
                                    // current for the next updateTexImage, then clears and flushes
                                    // that 1x1 surface.
                                    mEGLHolder.makeCurrent();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                                GLES20.glFlush();
                            }
                        }
                    }
                }
            } else {
                mLogger.error("initSurface failed");
            }
            releaseSurface();
            releaseEGL();
            mLogger.debug("FPS support encode thread exit");
        }
    }

    /**
     * Configures the codec but does not start it; the caller adds the callback, takes the input
     * surface and starts it. It uses a constant bitrate, the format's frame rate and the fixed
     * key-frame interval, and throws if the codec cannot be created or configured.
     */
    public static MediaCodec createEncoderByQuality(MirrorMediaFormat mirrorMediaFormat) throws Exception {
        Log.i("createEncoder", "width:" + mirrorMediaFormat.getWidth() + "height:" + mirrorMediaFormat.getHeight() + "frameRate:" + mirrorMediaFormat.getFrameRate() + "Birate" + mirrorMediaFormat.getBirate());
        String mimeType = MirrorManager.getInstance().getEncoderFormat();
        MediaCodec encoder = MediaCodec.createEncoderByType(mimeType);
        String defaultEncoder = encoder.getName();
        Log.i(TAG, "defaultEncoder:" + defaultEncoder);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, mirrorMediaFormat.getWidth(), mirrorMediaFormat.getHeight());
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, 0x7F000789);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mirrorMediaFormat.getBirate());
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mirrorMediaFormat.getFrameRate());
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        if (Build.VERSION.SDK_INT >= 23) {
            // Priority 0 requests real-time encoding; it is set only on API 23 and up, where the
            // key exists.
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        }
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }
}
