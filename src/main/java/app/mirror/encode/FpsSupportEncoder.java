/*
 * Mirrors the screen into an encoded video stream: a MediaProjection virtual display renders into
 * a SurfaceTexture, and EncodeThread redraws each new frame through EGL onto the encoder's input
 * surface, capped at frameRate draws per second. Encoded buffers come back on a MediaCodec
 * callback and go to the capture's listeners with a frame index, while their send times feed
 * adjustQualityByLatency, which steps MirrorManager between four quality levels.
 * createBeginRequest must run before start, because it sets frameRate. restart and changeSize stop
 * the thread so a later start rebuilds every surface; stop also releases the virtual display and
 * refuses any further start.
 */
package app.mirror.encode;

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

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.core.MirrorBeginRequest;
import com.obtazo.swiftlink.mirror.core.MirrorError;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.core.MirrorQuality;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.util.LimitedSizeMap;

import app.mirror.session.MirrorMediaFormat;

import app.mirror.gl.EglBase;
import app.mirror.gl.OesTextureRenderer;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class FpsSupportEncoder implements SurfaceTexture.OnFrameAvailableListener {
    static String TAG = "FPSSupportEncoder";
    private static Logger LOGGER = Logger.getLogger("FPSSupportEncoder");
    private EglBase mEGLBase;
    /**
     * 1x1 pbuffer surface that holds the context between draws; it and mEGLBase are nulled only by
     * releaseEgl, which startEncodeThread waits for.
     */
    private EglBase.EglHolder mEGLHolder;
    /**
     * Window surface over the encoder's input surface; swapping its buffers submits a drawn frame
     * to the encoder.
     */
    private EglBase.EglHolder mInputEGLHolder;
    private BaseScreenCapture capture;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private OesTextureRenderer oesRenderer;
    private int textureId;
    private MediaCodec encoder;
    /**
     * Wraps surfaceTexture and is the output surface handed to the virtual display.
     */
    private Surface surface;
    /**
     * Encoder-created input surface, released after the encoder in releaseSurface.
     */
    private Surface encoderInputSurface;
    private SurfaceTexture surfaceTexture;
    private ScreenCaptureInfo captureInfo;

    /**
     * Runs onFrameAvailable on its own looper thread, created on each start and quit on each stop.
     */
    private Handler callbackHandler;
    /**
     * Together with frameReady, this carries the signal from onFrameAvailable to EncodeThread.
     */
    private final Object frameLock = new Object();
    /**
     * Keeps the output callback and the encoder release in releaseSurface from overlapping.
     */
    private final Object encodeLock = new Object();
    /**
     * Gates the encode loop and is cleared by every thread stop; stopped, by contrast, is set only
     * by stop() and is permanent.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean frameReady = new AtomicBoolean(false);
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private EncodeThread encodeThread;
    private final float[] textureMatrix = new float[16];
    private long lastFrameTime;
    private int frameCount = 0;
    /**
     * Set by createBeginRequest; EncodeThread divides 1000 by it, so it must be non-zero before
     * start.
     */
    int frameRate = 0;
    private long baseTimestamp;
    /**
     * Maps output frame index to the millisecond it was sent; written by the codec callback and
     * read by adjustQualityByLatency on another thread, hence the locking around it.
     */
    private LimitedSizeMap<Integer, Long> frameSendTimes = new LimitedSizeMap<>(200);
    /**
     * Byte size of the last codec-config buffer, skipped at the front of key frames in the
     * model-specific path.
     */
    private int configSize = 0;
    /**
     * The counters must exceed these values, not reach them: 41 fast or 26 slow counts trigger a
     * step.
     */
    private static int UP_THRESHOLD = 40;
    private static int DOWN_THRESHOLD = 25;

    private MirrorQuality[] qualities = new MirrorQuality[]{MirrorQuality.Low, MirrorQuality.Normal, MirrorQuality.High, MirrorQuality.Ultra};

    /**
     * Index into qualities, starting at Ultra; changeQuality keeps it within 0..3.
     */
    private int qualityIndex = 3;

    public final int SIZE_UP = 1;
    public final int SIZE_DOWN = 2;

    private Integer slowCount = 0;
    private Integer fastCount = 0;

    FpsSupportEncoder(BaseScreenCapture capture, MediaProjection projection, ScreenCaptureInfo captureInfo) {
        this.capture = capture;
        this.projection = projection;
        this.captureInfo = captureInfo;
    }

    /**
     * Builds, starts and returns the encoder's input surface, or notifies UnsupportedOperation and
     * returns null on any failure.
     */
    private Surface createEncoderSurface() {
        try {
            // Read once here, so every frame of this encoder session carries the same value.
            boolean isUdpEnabled = MirrorManager.getInstance().isUdpEnabled();
            MirrorMediaFormat format = captureInfo.mirrorMediaFormat;
            if (format == null) {
                // Without a media format, the same defaults createBeginRequest sent.
                format = new MirrorMediaFormat(captureInfo.captureWidth, captureInfo.captureHeight, frameRate,
                        captureInfo.captureWidth * captureInfo.captureHeight * 4, null);
            }
            encoder = createEncoder(format);
            encoder.setCallback(new MediaCodec.Callback() {

                // Left empty because input arrives through the input surface rather than input
                // buffers.
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
                    // Holding encodeLock means releaseSurface cannot stop the encoder
                    // mid-callback; after a release the null check skips the buffer.
                    synchronized (encodeLock) {
                        try {

                            if (null != encoder) {
                                if (frameCount == 0) {
                                    lastFrameTime = System.currentTimeMillis();
                                } else {
                                    long currentTime = System.currentTimeMillis();

                                    long msDiff = currentTime - lastFrameTime;
                                }

                                long presentationTime = getPresentationTime();
                                ByteBuffer buffer = encoder.getOutputBuffer(index);

                                synchronized (frameSendTimes) {
                                    frameSendTimes.put(frameCount, System.currentTimeMillis());
                                }
                                // Apple clients on a Pixel 4: key frames are sent without the preceding codec config bytes
                                MirrorFrameData frameData = new MirrorFrameData(buffer, info.flags, frameCount++, presentationTime, isUdpEnabled);
                                ScreenMirrorProto.ClientType clientType = MirrorManager.getInstance().getTargetInfo().getType();
                                if (clientType == ScreenMirrorProto.ClientType.MAC || clientType == ScreenMirrorProto.ClientType.iOS || clientType == ScreenMirrorProto.ClientType.AppleTV) {
                                    if (Objects.equals(Build.MODEL, "Pixel 4")) {
                                        // Both tests use equality, so only buffers with exactly
                                        // CODEC_CONFIG or exactly KEY_FRAME match; a key frame is
                                        // re-wrapped from byte configSize on, keeping index
                                        // frameCount - 1, which the first wrap already used.
                                        if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                            configSize = info.size;
                                        }
                                        if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                            buffer.position(configSize);
                                            frameData = new MirrorFrameData(buffer, info.flags, frameCount - 1, presentationTime, isUdpEnabled);
                                        }
                                    }
                                }
                                // The output buffer is released only after listeners return, since
                                // frameData was built from it.
                                capture.notifyFrame(frameData);
                                encoder.releaseOutputBuffer(index, false);
                            }
                        } catch (Exception e) {
                            Log.e("onOutputBufferAvailable : ", e.toString());
                        }
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
                    capture.notifyError(MirrorError.Unknown);
                    LOGGER.error("Encode failed:" + e.getMessage());
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
                    // Frame indices restart at 0, so later frames reuse indices already present in
                    // frameSendTimes.
                    frameCount = 0;
                }
            });
            // Created after configure in createEncoder and before start, as MediaCodec requires
            // for a surface input.
            Surface inputSurface = encoder.createInputSurface();
            encoderInputSurface = inputSurface;
            encoder.start();
            return inputSurface;
        } catch (Exception e) {
            LOGGER.error("Create Encoder failed:" + e.toString());
            capture.notifyError(MirrorError.UnsupportedOperation);
        }
        return null;
    }

    /**
     * Configures, but does not start, an encoder for MirrorManager's mime type at the given size,
     * bitrate and frame rate, fed from a Surface in constant-bitrate mode with a key frame every 2
     * seconds; throws if creation or configuration fails.
     */
    public static MediaCodec createEncoder(MirrorMediaFormat info) throws Exception {
        Log.i("createEncoder", "width:" + info.getWidth() + "height:" + info.getHeight() + "frameRate:" + info.getFrameRate() + "Birate" + info.getBitrate());

        String type = MirrorManager.getInstance().getCodecMimeType();
        MediaCodec newEncoder = MediaCodec.createEncoderByType(type);
        String defaultEncoder = newEncoder.getName();
        Log.i(TAG, "defaultEncoder:" + defaultEncoder);
        MediaFormat format = MediaFormat.createVideoFormat(type, info.getWidth(), info.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, info.getBitrate());
        format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        //帧数，每秒多少帧
        format.setInteger(MediaFormat.KEY_FRAME_RATE, info.getFrameRate());

        // 关键帧间隔时间 单位s
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);//I帧间隔
        // Priority 0 asks the codec for realtime operation.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        newEncoder.configure(format, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        return newEncoder;
    }

    /**
     * Returns System.nanoTime in microseconds, raised to baseTimestamp when below it: base 5,000
     * and a reading of 4,200 give 4,200 + 800 = 5,000.
     */
    private long getPresentationTime() {
        long currentTimestamp = System.nanoTime() / 1000;
        if (currentTimestamp < baseTimestamp) {
            currentTimestamp += (baseTimestamp - currentTimestamp);
        }
        return currentTimestamp;
    }

    /**
     * Creates the EGL context and makes a 1x1 pbuffer current, so the texture made in initSurface
     * has a current context on this thread; a makeCurrent failure is only logged.
     */
    private void initEgl() {
        LOGGER.info("initEGL");
        mEGLBase = EglBase.create(3, null, false, 0, false);
        mEGLHolder = mEGLBase.createPbuffer(1, 1);
        try {
            mEGLHolder.makeCurrent();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("initEGL:" + e.toString());
        }

        LOGGER.info("initEGL END");
    }

    /**
     * Builds the chain in order: OES texture, SurfaceTexture sized to the capture, the Surface for
     * the virtual display, the encoder, then an EGL window surface over the encoder input. Returns
     * false on failure and leaves cleanup of partial results to the caller.
     */
    private boolean initSurface() {
        try {
            LOGGER.info("initSurface");
            this.oesRenderer = new OesTextureRenderer(true);
            textureId = oesRenderer.getTextureId();

            surfaceTexture = new SurfaceTexture(textureId);
            LOGGER.info("new SurfaceTexture");
            surfaceTexture.setDefaultBufferSize(captureInfo.captureWidth, captureInfo.captureHeight);
            surface = new Surface(surfaceTexture);
            // Signals arrive on callbackHandler's thread, because the encode thread spends its
            // time blocked in frameLock.wait.
            surfaceTexture.setOnFrameAvailableListener(this, callbackHandler);

            Surface inputSurface = createEncoderSurface();

            if (null == inputSurface) {
                return false;
            }

            int wait = 0;
            // Up to three attempts, 100 ms apart; an interrupt during the sleep lands in the outer
            // catch and returns false.
            while (wait < 3) {
                try {
                    LOGGER.info("createFromSurface: try " + wait + " time");
                    mInputEGLHolder = mEGLBase.createWindowSurface(inputSurface);
                    break;
                } catch (Exception e1) {
                    LOGGER.error("Fail to createFromSurface:" + e1.toString());
                    Thread.sleep(100);
                    wait++;
                }
            }

            // Still null only when all three attempts failed, since releaseSurface nulls it
            // between runs.
            if (null == mInputEGLHolder) {
                capture.notifyError(MirrorError.UnsupportedOperation);
                return false;
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("Fail to init initSurface:" + e.toString());
        }

        return false;
    }

    /**
     * Nulls both fields as it releases them; startEncodeThread polls for exactly that to know the
     * previous thread has finished.
     */
    private void releaseEgl() {
        LOGGER.info("releaseEGL");
        if (null != mEGLHolder) {
            mEGLHolder.release();
            mEGLHolder = null;
        }

        LOGGER.info("release mEGLHolder");

        if (null != mEGLBase) {
            mEGLBase.release();
            mEGLBase = null;
        }
        LOGGER.info("releaseEGL END");
    }

    /**
     * Releases only the virtual display; the MediaProjection itself is not touched here.
     */
    private void releaseProjection() {
        try {
            if (null != virtualDisplay) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        } catch (Exception e) {
            LOGGER.error("releaseProjection:" + e.toString());
        }
    }

    /**
     * Releases the renderer, the capture Surface and SurfaceTexture, the EGL window surface, the
     * encoder, and last the encoder's input surface. An exception skips the remaining steps and is
     * only logged.
     */
    private void releaseSurface() {
        LOGGER.info("releaseSurface");
        try {
            if (null != oesRenderer) {
                oesRenderer.release();
                oesRenderer = null;
            }
            if (null != surface) {
                surface.release();
                surface = null;
            }
            if (null != surfaceTexture) {
                LOGGER.info("mSurfaceTexture release");

                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (null != mInputEGLHolder) {
                mInputEGLHolder.release();
                mInputEGLHolder = null;
            }

            if (null != encoder) {
                // Stopped and nulled under encodeLock, so a running output callback finishes first
                // and later ones see null.
                synchronized (encodeLock) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
            }
            if (null != encoderInputSurface) {
                encoderInputSurface.release();
                encoderInputSurface = null;
            }
        } catch (Exception e) {
            LOGGER.error("releaseSurface:" + e.toString());
        }
    }

    /**
     * Runs on the callbackHandler thread: sets frameReady and wakes the encode thread. Signals
     * arriving while not running are dropped.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (running.get()) {
            synchronized (frameLock) {
                frameReady.set(true);
                frameLock.notifyAll();
            }
        }
    }

    /**
     * Does nothing while running. Otherwise waits for the previous thread's releaseEgl, polling
     * every 20 ms and giving up after 151 polls (about 3 s), then starts a fresh callback looper
     * and encode thread.
     */
    private void startEncodeThread() {
        if (!running.get()) {
            LOGGER.info("wait old thread to exit");
            int wait = 0;
            while (mEGLHolder != null || mEGLBase != null) {
                try {
                    Log.e(TAG, "Wait last thread to exit.. " + wait);
                    Thread.sleep(20);
                    wait++;
                    if (wait > 150) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mEGLHolder == null && mEGLBase == null) {
                LOGGER.info("All surfaces are all released");
            } else {
                LOGGER.error("The surfaces are not released mEGLHolder is null ?:" + (mEGLHolder == null) + " mEGLBase is null ?:" + (mEGLBase == null));
            }

            LOGGER.debug("start encode thread begin");
            HandlerThread handlerThread = new HandlerThread(getClass().getName() + "callback");
            handlerThread.start();
            callbackHandler = new Handler(handlerThread.getLooper());

            LOGGER.debug("set mIsRunning to true");
            // Set before the thread starts, so the loop condition in run holds from its first
            // check.
            running.set(true);

            encodeThread = new EncodeThread();
            encodeThread.setName("FPSSupportEncoder");
            encodeThread.start();
            LOGGER.debug("start encode thread end");
        }
    }

    /**
     * Clears running and interrupts the thread to break it out of frameLock.wait, then waits up to
     * 1 s; the thread may still be releasing after that, which is why startEncodeThread polls the
     * EGL fields.
     */
    private void stopEncodeThread() {
        if (running.get()) {
            LOGGER.debug("stop encode thread begin");
            running.set(false);
            try {
                encodeThread.interrupt();
                encodeThread.join(1000);
                encodeThread = null;
            } catch (InterruptedException e) {
                LOGGER.error("stop encode thread: " + e.toString());
            }

            // Ends frame signals for this run; the next start creates a new handler thread.
            callbackHandler.getLooper().quit();

            LOGGER.debug("stop encode thread end");
        }
    }

    /**
     * Moves qualityIndex one step and restarts MirrorManager at that level; at either end of 0..3
     * nothing happens, e.g. SIZE_UP at Ultra (3) is ignored.
     */
    public void changeQuality(int type) {
        if (type == SIZE_DOWN) {
            if (qualityIndex > 0) {
                qualityIndex--;
                MirrorManager.getInstance().startWithQuality(qualities[qualityIndex]);
                LOGGER.info("change_size down quality  " + qualities[qualityIndex]);
            }
        } else if (type == SIZE_UP) {
            if (qualityIndex < 3) {
                qualityIndex++;
                MirrorManager.getInstance().startWithQuality(qualities[qualityIndex]);
                LOGGER.info("change_size up quality  " + qualities[qualityIndex]);
            }
        }
    }

    /**
     * Stops the encode thread and swaps in the new capture info under the instance lock; it does
     * not restart, so the next start builds surfaces at the new size.
     */
    void changeSize(ScreenCaptureInfo newCaptureInfo) {
        LOGGER.info("changeSize captureWidth:" + newCaptureInfo.captureWidth + " captureHeight:" + newCaptureInfo.captureHeight);
        if (running.get()) {
            synchronized (this) {
                stopEncodeThread();
                captureInfo = newCaptureInfo;
            }
        } else {
            LOGGER.error("Change size failed, since not running");
        }
    }

    /**
     * Turns the round trip of frame frameIndex into counts: under 150 ms is fast and resets slow,
     * over 900 ms lowers fast and adds one slow count (two at 2500 ms or more), and anything
     * between resets both. An index missing from frameSendTimes counts as slow.
     */
    public void adjustQualityByLatency(int size, int frameIndex) {
        //如果停止了
        if (!running.get()) {
            LOGGER.info(" don't change when encoder is not running");
            return;
        }

        long now = System.currentTimeMillis();
        Long start;
        synchronized (frameSendTimes) {
            start = frameSendTimes.get(frameIndex);
        }

        if (start == null) {
            slowCount = slowCount + 1;
        } else {
            long latency = now - start;
            if (latency < 150) {
                fastCount++;
                slowCount = 0;
            } else if (latency > 900) {
                fastCount--;
                slowCount++;

                if (latency >= 2500) {
                    slowCount++;
                }
            } else {
                fastCount = 0;
                slowCount = 0;
            }
        }

        // After the step up, return skips the slow check for this call.
        if (fastCount > UP_THRESHOLD) {
            changeQuality(SIZE_UP);
            fastCount = 0;
            return;
        }
        if (slowCount > DOWN_THRESHOLD) {
            changeQuality(SIZE_DOWN);
            // Lowered by 10 rather than reset: from 26 it falls to 16, so 10 more slow counts step
            // down again.
            slowCount = slowCount - 10;
        }
    }

    /**
     * Describes the stream to the receiver and sets frameRate as a side effect. Without a media
     * format the bitrate is width*height*4, e.g. 1280x720 gives 3,686,400, the same default
     * createEncoderSurface uses; the interval of 2 matches createEncoder.
     */
    MirrorBeginRequest createBeginRequest() {
        LOGGER.info("getBeginRequest capturePercent:" + captureInfo.capturePercent);
        int height = captureInfo.captureHeight;
        int width = captureInfo.captureWidth;
        int screenHeight = captureInfo.screenHeight;
        int screenWidth = captureInfo.screenWidth;
        int bitrate = 0;

        if (captureInfo.mirrorMediaFormat != null) {
            bitrate = captureInfo.mirrorMediaFormat.getBitrate();
            frameRate = captureInfo.mirrorMediaFormat.getFrameRate();
        } else {
            bitrate = width * height * 4;
            frameRate = MirrorManager.getInstance().getFrameRate();
        }

        ScreenMirrorProto.CodecInfoEntity codecInfo = ScreenMirrorProto.CodecInfoEntity.newBuilder()
                .setFormat(MirrorManager.getInstance().getCodecMimeType())
                .setBitRate(bitrate)
                .setFrameRate(frameRate)
                .setIFrameInterval(2).build();

        return new MirrorBeginRequest(screenWidth, screenHeight, captureInfo.capturePercent, captureInfo.isPortrait, codecInfo, width, height);
    }

    /**
     * Stops only the encode thread; the virtual display and stopped flag are left alone, so a
     * following start rebuilds the pipeline on the same projection.
     */
    void restart() {
        LOGGER.info("Restart");
        if (running.get()) {
            synchronized (this) {
                stopEncodeThread();
            }
        } else {
            LOGGER.error("Restart failed, since not running");
        }
    }

    /**
     * Refuses once stop has run; otherwise starts the thread unless it is already running.
     */
    void start() {
        synchronized (this) {
            if (stopped.get()) {
                LOGGER.error("Encoder has been stopped");
                return;
            }
            startEncodeThread();
        }
    }

    /**
     * Stops the thread before releasing the virtual display, then marks the encoder stopped for
     * good; the shared lock keeps a concurrent start from slipping in between.
     */
    void stop() {
        synchronized (this) {
            stopEncodeThread();
            releaseProjection();
            stopped.set(true);
        }
    }

    /**
     * Owns the EGL context and every surface for one run: sets them up, draws frames until stopped
     * or interrupted, then releases them before exiting.
     */
    private class EncodeThread extends Thread {
        @Override
        public void run() {
            LOGGER.debug("FPS support encode thread start framerate:" + frameRate);

            // Integer milliseconds per frame, e.g. 1000 / 30 = 33.
            int frameIntervalInMs = 1000 / frameRate;

            long startTime = System.currentTimeMillis();
            initEgl();

            if (!initSurface()) {
                LOGGER.error("initSurface failed");
                releaseSurface();
                releaseEgl();
                LOGGER.debug("FPS support encode thread exit");
                return;
            }
            boolean createdVirtualDisplay = false;

            try {
                // A display left from an earlier run still targets a Surface that run released, so
                // it is released and recreated on the new one.
                if (virtualDisplay == null) {
                    virtualDisplay = projection.createVirtualDisplay("Screen Mirror", captureInfo.captureWidth, captureInfo.captureHeight, captureInfo.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                } else {
                    virtualDisplay.release();
                    virtualDisplay = null;

                    virtualDisplay = projection.createVirtualDisplay("Screen Mirror", captureInfo.captureWidth, captureInfo.captureHeight, captureInfo.dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                }

                createdVirtualDisplay = true;
            } catch (Exception e) {
                LOGGER.error("fail to create or resize VirtualDisplay:" + e);
            }

            // If the display could not be created the loop is skipped and the thread goes straight
            // to teardown.
            if (createdVirtualDisplay) {
                LOGGER.info("mIsRunning:" + running.get());

                int frameLoopInMs = 0;
                while (running.get() && !isInterrupted()) {
                    boolean isFrameReady = false;
                    synchronized (frameLock) {
                        // Takes a pending signal first, so a frame signalled during the previous
                        // draw is not lost; otherwise waits up to one frame interval.
                        isFrameReady = frameReady.getAndSet(false);
                        if (!isFrameReady) {
                            try {
                                frameLock.wait(frameIntervalInMs);
                                // Read and cleared after waking, whether by notify or timeout; a
                                // timeout with no frame leaves isFrameReady false.
                                isFrameReady = frameReady.get();
                                frameReady.set(false);
                            } catch (InterruptedException e) {
                                // The interrupt from stopEncodeThread lands here and ends the
                                // loop.
                                LOGGER.error("WorkThread: " + e.toString());
                                break;
                            }
                        }
                    }

                    if (running.get() && isFrameReady) {
                        long now = System.currentTimeMillis();
                        try {
                            // Latches the newest image on every signal, even when the rate cap
                            // below skips the draw.
                            surfaceTexture.updateTexImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Draws frame n no earlier than n intervals after start. At 30 fps, the
                        // 10th draw waits until 330 ms. After a pause the count moves to the slot
                        // after now, so the rate cap holds.
                        if (now - startTime >= frameIntervalInMs * frameLoopInMs) {
                            frameLoopInMs = (int) ((now - startTime) / frameIntervalInMs) + 1;

                            surfaceTexture.getTransformMatrix(textureMatrix);

                            try {
                                // Drawing targets the encoder's window surface; swapBuffers then
                                // hands the frame to the encoder.
                                mInputEGLHolder.makeCurrent();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (null != oesRenderer) {
                                oesRenderer.draw(textureId, textureMatrix, 0);
                            }

                            if (null != mInputEGLHolder) {
                                mInputEGLHolder.swapBuffers();
                            }

                            try {
                                // Switches back to the pbuffer so the context is not left current
                                // on the encoder's surface between frames.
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
            // 退出
            releaseSurface();
            // Runs last; its nulling of mEGLHolder and mEGLBase is what a waiting
            // startEncodeThread detects.
            releaseEgl();
            LOGGER.debug("FPS support encode thread exit");
        }
    }
}
