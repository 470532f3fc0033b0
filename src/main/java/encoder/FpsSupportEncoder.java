/*
 * Captures a MediaProjection into a virtual display, draws each frame from an OES texture into a
 * MediaCodec input surface at a capped rate, and hands encoded buffers to a BaseScreenCapture
 * callback. getBeginRequest sets frameRate. start() then launches EncodeThread, which builds EGL,
 * the texture, the encoder and the virtual display, and loops waiting on frameLock, which
 * onFrameAvailable signals. Encoded output arrives on MediaCodec callbacks, each stamped with a
 * sequence whose send time adjustQuality later compares to step the quality up or down. stop()
 * ends the thread and the virtual display for good; changeSize and restart only stop the thread.
 */
package encoder;

import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import app.gl.EGLBase;
import app.gl.OesTexture;
import app.mirror.CustomMediaProjectionCallback;
import app.mirror.MirrorMediaFormat;
import app.mirror.MirrorQuality;
import app.mirror.MirrorStatus;
import app.util.LruCache;
import app.util.NetworkMonitor;
import app.mirror.encode.BaseScreenCapture;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.core.MirrorBeginRequestProcessor;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenCaptureInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.CodecInfoEntity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class FpsSupportEncoder implements SurfaceTexture.OnFrameAvailableListener {

    private static final int DEFAULT_IFRAME_INTERVAL = 2;
    /**
     * Static, so every instance shares the key frame interval. The constructor overwrites it from
     * the application, and both createEncoder and getBeginRequest read it.
     */
    private static int iFrameInterval = DEFAULT_IFRAME_INTERVAL;
    static String logTag = "FPSSupportEncoder";

    private static Logger logger = Logger.getLogger(logTag);

    /**
     * Thresholds for adjustQuality: more than 40 fast acknowledgements raise quality, and more
     * than 25 slow ones lower it.
     */
    private static int fastFrameLimit = 40;
    private static int slowFrameLimit = 25;
    /**
     * Offscreen 1x1 EGL surface. It stays current while the SurfaceTexture is created and updated;
     * startEncodeThread polls it, together with eglBase, to see that the previous thread has
     * finished.
     */
    private EGLBase.EGLHolder eglHandler;
    private EncodeThread encodeThread;
    private BaseScreenCapture callback;

    private MediaProjection mediaProjection;

    private ScreenCaptureInfo captureInfo;

    private Surface surface;
    private Surface encoderInputSurface;

    private SurfaceTexture surfaceTexture;

    private MediaCodec encoder;

    /**
     * Set by the output callback when the first encoded buffer of a sequence arrives. EncodeThread
     * uses its own local variable of the same name for pacing.
     */
    private long lastFrameTime;
    private final Object frameLock = new Object();
    private final Object encoderLock = new Object();
    private AtomicBoolean running = new AtomicBoolean(false);
    private AtomicBoolean frameAvailable = new AtomicBoolean(false);

    private AtomicBoolean stopped = new AtomicBoolean(false);
    private Handler handler;
    private EGLBase eglBase;
    private OesTexture oesTexture;

    private int textureId;

    private final float[] transformMatrix = new float[16];

    private int frameCount = 0;
    int frameRate = 0;

    private long baseTimeUs;
    /**
     * Maps each output sequence number to the wall-clock time it was emitted. adjustQuality reads
     * it from another thread, so access is synchronized on the map itself.
     */
    private LruCache timestamps = new LruCache(200);

    /**
     * Size of the last codec-config buffer. The device-specific branch in the output callback uses
     * it to skip that many bytes at the start of the following key frame.
     */
    private int codecConfigSize = 0;
    /**
     * Static and shared across instances. Filled by collectSoftwareEncoders, read by createEncoder
     * when forceSoftwareEncoder is set, and cleared only in stop().
     */
    private static ArrayList<MediaCodecInfo> softwareCodecInfos = new ArrayList<>();
    private static boolean forceSoftwareEncoder = false;

    /**
     * Vendor parameter that onOutputFormatChanged compares with expectedVersion to decide on the
     * software fallback. It is present in the format only after createEncoder subscribes to vendor
     * parameters.
     */
    private String vendorVersionKey = "vendor.qti-ext-enc-caps-vt-driver-version.number";
    private int expectedVersion = 0x21021509;

    CustomMediaProjectionCallback projectionCallback = new CustomMediaProjectionCallback();

    private MirrorQuality[] qualityLevels = new MirrorQuality[]{ MirrorQuality.Low, MirrorQuality.Normal, MirrorQuality.High, MirrorQuality.Ultra};

    /**
     * Index into qualityLevels. It starts at 3, the highest entry, and changeQuality keeps it
     * within 0..3.
     */
    private int qualityIndex = 3;
    public final int  qualityUpAction = 1;
    public final int  qualityDownAction = 2;

    private VirtualDisplay virtualDisplay;
    private Integer slowFrames = 0;
    private Integer fastFrames = 0;
    /**
     * EGL window on the encoder's input surface. Draw calls made while it is current become
     * encoder input once swapBuffers runs.
     */
    private EGLBase.EGLHolder inputSurface;

    /**
     * Only stores references. No GL, codec or display objects exist until start() runs the encode
     * thread.
     */
    public FpsSupportEncoder(BaseScreenCapture callback, MediaProjection mediaProjection,
                      ScreenCaptureInfo captureInfo) {
        this.callback = callback;
        this.mediaProjection = mediaProjection;
        this.captureInfo = captureInfo;
        iFrameInterval = MirrorApplication.getInstance().getFrameInterval();

    }



    /**
     * Owns every GL object: EGL context, texture, SurfaceTexture and encoder window are created,
     * used and released on this one thread. Leaving the loop always runs the same release
     * sequence.
     */
    private class EncodeThread extends Thread {

        @Override
        public void run() {
            logger.debug("FPS support encode thread start framerate:" + frameRate);
            // Needs a non-zero frameRate, which getBeginRequest assigns. At 30 fps the interval is
            // 1000 / 30 = 33 ms, used both as the wait timeout and as the pacing slot.
            int intervalMillis = 1000 / frameRate;
            logger.debug("FPS support encode thread start framerate:" + frameRate + "interval:" + intervalMillis);
            long lastFrameTime = System.currentTimeMillis();
            // initEGL must come first, so that a context is current when initSurface creates the
            // texture.
            initEGL();
            if (initSurface()) {

                try {
                    // From API 34 onward, an existing virtual display is kept and re-pointed at
                    // the new surface with setSurface and resize. Below that, it is released and
                    // recreated. Both paths keep virtualDisplay across encode-thread restarts
                    // until releaseProjection.
                    if(Build.VERSION.SDK_INT >= 34 ) {

                        logger.info("Android 14+");
                        if (virtualDisplay == null) {
                            logger.info("Recreate virtual display ");
                            virtualDisplay = mediaProjection.createVirtualDisplay(
                                    "Screen Mirror",
                                    captureInfo.captureWidth,
                                    captureInfo.captureHeight,
                                    captureInfo.dpi,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                    surface,
                                    null,
                                    handler);
                        } else {
                            logger.info("setSurface and resize ");

                            virtualDisplay.setSurface(surface);
                            virtualDisplay.resize(captureInfo.captureWidth, captureInfo.captureHeight, captureInfo.dpi);
                        }
                    }else {
                        logger.info("Android 14-");
                        if (virtualDisplay == null) {
                            virtualDisplay = mediaProjection.createVirtualDisplay(
                                    "Screen Mirror",
                                    captureInfo.captureWidth,
                                    captureInfo.captureHeight,
                                    captureInfo.dpi,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                    surface,
                                    null, null);
                        } else {
                            virtualDisplay.release();
                            virtualDisplay = null;
                            virtualDisplay = mediaProjection.createVirtualDisplay(
                                    "Screen Mirror",
                                    captureInfo.captureWidth,
                                    captureInfo.captureHeight,
                                    captureInfo.dpi,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                    surface,
                                    null,
                                    null);
                        }
                    }
                } catch (Exception e) {
                    // Without a display, no frames would arrive, so the thread undoes its own
                    // setup and exits without entering the loop.
                    logger.error("fail to create or resize VirtualDisplay Exception:" + e);
                    releaseSurface();
                    releaseEGL();
                    mediaProjection.unregisterCallback(projectionCallback);
                    logger.debug("FPS support encode thread exit");
                    return;
                }

                logger.info("mIsRunning:" + running.get());
                int drawIndex = 0;
                while (running.get() && !isInterrupted()) {
                    boolean frameAvailable;
                    synchronized (frameLock) {
                        // getAndSet consumes a signal that arrived before waiting. After a wait
                        // that timed out, the flag is still false and the iteration is skipped.
                        frameAvailable = FpsSupportEncoder.this.frameAvailable.getAndSet(false);
                        if (!frameAvailable) {
                            try {
                                frameLock.wait(intervalMillis);
                                frameAvailable = FpsSupportEncoder.this.frameAvailable.get();
                                FpsSupportEncoder.this.frameAvailable.set(false);
                            } catch (InterruptedException e) {
                                logger.error("WorkThread: " + e.toString());
                                break;
                            }
                        }
                    }
                    // Rechecking running after the wait lets stopEncodeThread end the loop even
                    // when a frame was signalled.
                    if (!running.get() || !frameAvailable) {
                        continue;
                    }
                    long now=System.currentTimeMillis();
                    try {
                        // Latches the newest image on every signal, including ones the pacing
                        // below skips. The draw therefore always uses the latest frame. This needs
                        // the offscreen context current, which the end of each iteration restores.
                        surfaceTexture.updateTexImage();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only draw when the next frame interval since the thread start has been reached
                    if (now - lastFrameTime < drawIndex * intervalMillis) {
                        continue;
                    }
                    // drawIndex is the next interval slot since the thread started. At 33 ms the
                    // fourth draw waits until 99 ms. After a stall it moves to the slot after now,
                    // so the rate cap holds.
                    drawIndex = (int) ((now - lastFrameTime) / intervalMillis) + 1;

                    try {
                        // The matrix maps texture coordinates for the latched image. If it fails,
                        // the previous matrix is reused for this draw.
                        surfaceTexture.getTransformMatrix(transformMatrix);
                    } catch (Exception e) {
                        logger.error("WorkThread : getTransformMatrix , e:" + e.toString());
                    }

                    try {
                        // Switching to the encoder window makes the following draw and swapBuffers
                        // produce one input frame for MediaCodec.
                        inputSurface.makeCurrent();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (oesTexture != null) {
                        oesTexture.draw(textureId, transformMatrix, 0);
                    }
                    if (inputSurface != null) {
                        inputSurface.swapBuffers();
                    }

                    try {
                        // Returning to the offscreen context that owns the texture is needed
                        // before the next updateTexImage.
                        eglHandler.makeCurrent();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    GLES20.glFlush();

                }
            } else {
                logger.error("initSurface failed");
            }
            // Reached on normal loop exit and on initSurface failure. Releasing nulls eglHandler
            // and eglBase, which is what startEncodeThread waits for.
            releaseSurface();
            releaseEGL();
            mediaProjection.unregisterCallback(projectionCallback);
            logger.debug("FPS support encode thread exit");
        }
    }

    /**
     * Needs the context from initEGL() to be current on this thread, because the OES texture is
     * created here. Returns true once the EGL window on the encoder surface exists.
     */
    private boolean initSurface() {
        try {
            logger.info("initSurface");
            // Order matters: texture, then SurfaceTexture sized to the capture dimensions, then
            // the Surface given to the virtual display. The frame listener runs on handler, the
            // callback thread started in startEncodeThread.
            oesTexture = new OesTexture(true);
            textureId = oesTexture.createTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            logger.info("new SurfaceTexture");
            surfaceTexture.setDefaultBufferSize(captureInfo.captureWidth, captureInfo.captureHeight);
            surface = new Surface(surfaceTexture);
            surfaceTexture.setOnFrameAvailableListener(FpsSupportEncoder.this, handler);

            Surface encoderSurface = createEncoderSurface();
            if (encoderSurface != null) {
                // Makes up to three attempts, 100 ms apart, to wrap the encoder surface in an EGL
                // window. The first success stops the loop.
                for (int i = 0; i < 3; i++) {
                    try {
                        logger.info("createFromSurface: try " + i + " time");
                        inputSurface = eglBase.createFromSurface(encoderSurface);
                        break;
                    } catch (Exception e) {
                        logger.error("Fail to createFromSurface:" + e.toString());
                        Thread.sleep(100);
                    }
                }
                // releaseSurface nulls inputSurface at the end of every run, so null here means
                // all three attempts failed.
                if (inputSurface == null) {
                    callback.notifyError(MirrorStatus.UnsupportedOperation);
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Fail to init initSurface:" + e.toString());
            return false;
        }
    }

    /**
     * Builds, configures and starts the encoder and returns its input surface. On failure it
     * reports UnsupportedOperation and returns null, and initSurface then returns false.
     */
    private Surface createEncoderSurface() {

        try {
            // Read once per encoder. Every frame produced by this encoder carries the same Wi-Fi
            // flag.
            boolean isWiFi = NetworkMonitor.getInstance().isWifiConnected();
            MirrorMediaFormat format = captureInfo.mirrorMediaFormat;
            if (format == null) {
                // Without a media format, the same defaults getBeginRequest() sent.
                format = new MirrorMediaFormat(captureInfo.captureWidth, captureInfo.captureHeight, frameRate,
                        captureInfo.captureWidth * captureInfo.captureHeight * MirrorApplication.getInstance().getBitrateMode(), null);
            }
            encoder = FpsSupportEncoder.createEncoder(format);
            encoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    // Holding encoderLock keeps releaseSurface from stopping or releasing the
                    // codec while a buffer is being read, and the null check skips callbacks that
                    // arrive after release.
                    synchronized (encoderLock) {
                        try {
                            if (encoder != null) {
                                MirrorFrameData frameData;
                                if (frameCount == 0) {
                                    lastFrameTime = System.currentTimeMillis();
                                } else {
                                    long nowMs = System.currentTimeMillis();
                                    long timeCost = nowMs - lastFrameTime;
                                }
                                long timeStamp = getTimestampUs();
                                ByteBuffer buffer = FpsSupportEncoder.this.encoder.getOutputBuffer(index);
                                synchronized (timestamps) {
                                    // Recorded before frameCount is incremented, so the key
                                    // matches the sequence number stored in frameData.
                                    timestamps.put(frameCount, System.currentTimeMillis());
                                }
                                int flag = info.flags;
                                frameData = new MirrorFrameData(buffer, flag, frameCount++, timeStamp, isWiFi);

                                ClientType clientType = MirrorController.getInstance().getTargetInfo().getClientType();
                                // Applies only to the listed client types on one device model. It
                                // relies on the MediaCodec flags 2 (codec config) and 1 (key
                                // frame).
                                if (clientType == ClientType.MAC || clientType == ClientType.iOS || clientType == ClientType.AppleTV) {
                                    if (Objects.equals(Build.MODEL, "Pixel 4")) {
                                        // Remember the codec config size so the following key frame can skip it
                                        if (info.flags == 2) {
                                            codecConfigSize = info.size;
                                        }
                                        if (info.flags == 1) {
                                            // Example: a 30-byte config buffer makes the next key
                                            // frame start reading at byte 30. The rebuilt frame
                                            // reuses frameCount - 1, the number already assigned
                                            // to this buffer.
                                            buffer.position(codecConfigSize);
                                            frameData = new MirrorFrameData(buffer, info.flags, frameCount - 1, timeStamp, isWiFi);
                                        }
                                    }
                                }
                                callback.notifyFrame(frameData);
                                // The buffer is returned to the codec only after notifyFrame
                                // returns, so its contents stay valid during that call.
                                FpsSupportEncoder.this.encoder.releaseOutputBuffer(index, false);
                            }
                        }catch(Exception e){
                            Log.e("onOutputBufferAvailable : ", e.toString());
                        }

                    }
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    callback.notifyError(MirrorStatus.Unknown);
                    logger.error("Encode failed:" + e.getMessage());

                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    // Output sequence numbers restart at 0 whenever the format changes.
                    frameCount = 0;
                    // When the subscribed vendor parameter equals expectedVersion, the thread is
                    // stopped and restarted with forceSoftwareEncoder set. createEncoder then
                    // picks the first collected software encoder.
                    if (format.containsKey(vendorVersionKey) && expectedVersion == format.getInteger(vendorVersionKey)) {
                        logger.info(" The encoder is faulty. Try replacing it.");
                        setForceSoftwareEncoder(true);
                        stopEncodeThread();
                        startEncodeThread();
                    }
                }
            });
            // createInputSurface must be called after configure, which createEncoder does, and
            // before start.
            Surface encoderSurface = encoder.createInputSurface();
            encoderInputSurface = encoderSurface;
            encoder.start();
            return encoderSurface;
        } catch (Exception e) {
            logger.error("Create Encoder failed:" + e.toString());
            callback.notifyError(MirrorStatus.UnsupportedOperation);
            return null;
        }
    }

    private static void setForceSoftwareEncoder(boolean force) {
        forceSoftwareEncoder = force;
    }

    /**
     * Picks the codec, optionally enables vendor parameters, and configures it for surface input
     * with CBR. The caller must still create the input surface and call start.
     */
    public static MediaCodec createEncoder(MirrorMediaFormat mirrorMediaFormat) throws IOException {
        Log.i("CreateEncoder", "Width:" + mirrorMediaFormat.getWidth() + " Height:" + mirrorMediaFormat.getHeight() + " FrameRate:" + mirrorMediaFormat.getFrameRate() + " Bitrate" + mirrorMediaFormat.getBitrate());
        String mime = MirrorController.getInstance().getMimeType();
        MediaCodec encoder = null;
        // Falls back to the platform default for the MIME type when no software encoders were
        // collected, even if forcing is requested.
        if (forceSoftwareEncoder && softwareCodecInfos != null && !softwareCodecInfos.isEmpty()) {
            logger.info(" Switch to software decoder. Name: " + softwareCodecInfos.get(0).getName());
            encoder = MediaCodec.createByCodecName(softwareCodecInfos.get(0).getName());
        } else {
            logger.info(" The encoder is being created for the first time, or no software decoder exists.");
            encoder = MediaCodec.createEncoderByType(mime);
        }

        String defaultEncoder = encoder.getName();
        Log.i(logTag, "defaultEncoder:" + defaultEncoder);
        // Only on API 31+ and before any forcing: collects software candidates and subscribes to
        // vendor parameters, so that onOutputFormatChanged can read vendorVersionKey.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !forceSoftwareEncoder) {
            if (needsVersionCheck(defaultEncoder, MirrorController.getInstance().getDecoderName())) {
                collectSoftwareEncoders();
                encoder.subscribeToVendorParameters(encoder.getSupportedVendorParameters());
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat(mime, mirrorMediaFormat.getWidth(), mirrorMediaFormat.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mirrorMediaFormat.getBitrate());
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mirrorMediaFormat.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // Priority 0 asks the codec for realtime operation.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        return encoder;
    }

    private static void collectSoftwareEncoders() {
        // Flag 0 lists the regular codecs. Matching is by encoder MIME type, and software status
        // uses isHardwareAccelerated on API 29+ or a codec-name heuristic before that. The list
        // only grows here, so repeated calls before stop() add entries again.
        MediaCodecList mediaCodecList = new MediaCodecList(0);
        boolean isSoftwareCodec = false;
        MediaCodecInfo[] infos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo info : infos) {
            if (info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(MirrorController.getInstance().getMimeType())) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            isSoftwareCodec = !info.isHardwareAccelerated();
                        } else {
                            isSoftwareCodec = info.getName().toLowerCase().contains("android") || info.getName().toLowerCase().contains("google");
                        }
                        if (isSoftwareCodec) {
                            softwareCodecInfos.add(info);
                        }
                    }
                }
            }
        }
    }

    /**
     * Microseconds from System.nanoTime, raised to baseTimeUs when lower. Example: a base of 500
     * and a reading of 300 give 300 + (500 - 300) = 500.
     */
    private long getTimestampUs() {
        long timeUs = System.nanoTime() / 1000;
        if (timeUs < baseTimeUs) {
            timeUs += (baseTimeUs - timeUs);
        }
        return timeUs;
    }

    private void initEGL() {
        logger.info("initEGL");
        // An offscreen 1x1 surface is enough to hold a current context; real output goes through
        // the encoder window.
        eglBase = EGLBase.create(3, null, false, 0, false);
        eglHandler = eglBase.createOffscreen(1, 1);
        try {
            eglHandler.makeCurrent();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("initEGL:" + e.toString());
        }
        logger.info("initEGL END");
    }

    /**
     * Returns false for a named target other than TV (case-insensitive). Otherwise it is true only
     * for two specific AVC encoder names paired with an empty or one particular decoder name.
     */
    private static boolean needsVersionCheck(String defaultCodec, String decoderType) {
        if (!TextUtils.isEmpty(MirrorController.getInstance().getTargetName()) && !ClientType.TV.name().equalsIgnoreCase(MirrorController.getInstance().getTargetName()) ) {
            return false;
        }
        logger.info("needCheckVersion-> encoderName:" + defaultCodec + "    decoderName:" + decoderType);
        return ("c2.qti.avc.encoder".equalsIgnoreCase(defaultCodec) || "OMX.qcom.video.encoder.avc".equalsIgnoreCase(defaultCodec)) && (TextUtils.isEmpty(decoderType) || "OMX.amlogic.avc.decoder.awesome2".equalsIgnoreCase(decoderType));
    }

    /**
     * Does nothing but log once stop() has run, because stopped is never reset.
     */
    public void start() {
        synchronized (this) {
            if (!stopped.get()) {
                startEncodeThread();
            } else {
                logger.error("Encoder has been stopped");
            }
        }
    }

    /**
     * Start encoder.
     */
    private void startEncodeThread() {

        // Waits for the previous thread to null eglHandler and eglBase, polling every 20 ms. After
        // 151 polls, about 3 seconds, it continues anyway and logs which one is still set.
        if (!running.get()) {
            logger.info("wait old thread to exit");
            int count = 0;
            while (eglHandler != null || eglBase != null) {
                try {
                    Log.e(logTag, "Wait last thread to exit.. " + count);
                    Thread.sleep(20);
                    count++;
                    if (count > 150) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (eglHandler == null && eglBase == null) {
                logger.info("All surfaces are all released");
            } else {
                logger.error("The surfaces are not released mEGLHolder is null ?:" + (eglHandler == null) + " mEGLBase is null ?:" + (eglBase == null));
            }
            logger.debug("start encode thread begin");
            // A new callback thread on every start. Its looper delivers frame-available events and
            // projection callbacks, and stopEncodeThread quits it.
            HandlerThread handlerThread = new HandlerThread(this.getClass().getName() + "callback");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            try {
                mediaProjection.registerCallback(projectionCallback, handler);
            }catch (Exception e){
                e.printStackTrace();
                logger.error("registerCallback:" + e.toString());
            }

            logger.debug("set mIsRunning to true");
            // Set before the thread starts, so its loop condition holds from its first check.
            running.set(true);
            encodeThread = new EncodeThread();
            encodeThread.setName(logTag);
            encodeThread.start();

            logger.debug("start encode thread end");
        }
    }

    /**
     * Stop encoder.
     */
    private void stopEncodeThread() {
        if (running.get()) {
            logger.debug("stop encode thread begin");
            running.set(false);
            try {
                // Clears running, interrupts the thread to break its wait, and joins for at most
                // one second. The thread then releases its own resources on its way out.
                encodeThread.interrupt();
                encodeThread.join(1000);
                encodeThread = null;
            } catch (InterruptedException e) {
                logger.error("stop encode thread: " + e.toString());
            }
            handler.getLooper().quit();
            logger.debug("stop encode thread end");
        }
    }

    /**
     * Releases GL objects first, then the codec under encoderLock so no output callback is
     * mid-read, and the encoder's input surface last. Each field is nulled, so a second call does
     * nothing.
     */
    private void releaseSurface() {
        logger.info("releaseSurface");
        try {
            if (oesTexture!=null){
                oesTexture.release();
                oesTexture=null;
            }

            if (surface!=null){
                surface.release();
                surface=null;
            }

            if(surfaceTexture!=null) {
                logger.info("mSurfaceTexture release");
                surfaceTexture.release();
                surfaceTexture=null;
            }

            if (inputSurface!=null){
                inputSurface.release();
                inputSurface=null;
            }

            if(encoder!=null){
                synchronized (encoderLock){
                    encoder.stop();
                    encoder.release();
                    encoder=null;
                }
            }
            if (encoderInputSurface != null) {
                encoderInputSurface.release();
                encoderInputSurface = null;
            }
        }catch (Exception e){
            logger.error("releaseSurface:" + e.toString());
        }
    }

    /**
     * Nulling both fields signals startEncodeThread that a new thread may build its own context.
     */
    private void releaseEGL() {
        logger.info("releaseEGL");
        if (eglHandler != null) {
            eglHandler.release();
            eglHandler = null;
        }

        logger.info("release mEGLHolder");
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        logger.info("releaseEGL END");
    }

    /**
     * Called only from stop(), since restarts keep the virtual display for reuse.
     */
    private void releaseProjection(){
        try{
            if (virtualDisplay!=null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }catch (Exception e){
            logger.error("releaseProjection:" + e.toString());
        }
    }

    /**
     * Moves one step through qualityLevels and applies the result through MirrorController.
     * Requests beyond Low or Ultra are ignored. The index is changed before the lookup, so a down
     * action from 3 applies Normal.
     */
    public void changeQuality(int qAction) {
        if (qAction == qualityDownAction) {
            if (qualityIndex > 0) {
                MirrorController.getInstance().applyQuality(qualityLevels[--qualityIndex]);
                logger.info("change_size down quality  "  + qualityLevels[qualityIndex]);
            }
        } else if (qAction == qualityUpAction) {
            if (qualityIndex < 3) {
                MirrorController.getInstance().applyQuality(qualityLevels[++qualityIndex]);
                logger.info("change_size up quality  "  + qualityLevels[qualityIndex]);
            }
        }
    }

    /**
     * Stops the thread and swaps in the new capture info without starting again. A later start()
     * builds surfaces and the display at the new size.
     */
    public void changeSize(ScreenCaptureInfo info) {
        logger.info("changeSize captureWidth:" + info.captureWidth+" captureHeight:"+info.captureHeight);
        if (running.get()) {
            synchronized (this) {
                stopEncodeThread();
                captureInfo=info;
            }
        } else {
            captureInfo=info;
            logger.error("Change size failed, since not running");
        }

    }

    /**
     * frameCount is unused. The send time of sequence comes from timestamps: under 150 ms counts
     * as fast and resets slow; over 900 ms lowers fast and adds one slow, or two at 2500 ms and
     * above; anything between resets both. A missing entry counts as slow.
     */
    public void adjustQuality(int frameCount, int sequence) {
        if (!running.get()) {
            logger.info(" don't change when encoder is not running");
            return;
        }
        Long start;
        long now = System.currentTimeMillis();
        synchronized (timestamps) {
            start = (Long) timestamps.get(sequence);
        }
        if (start == null) {
            slowFrames = slowFrames + 1;
        } else {
            long duration = now - start;
            if (duration < 150) {
                fastFrames = fastFrames + 1;
                slowFrames = 0;
            } else if (duration > 900) {
                fastFrames = fastFrames - 1;
                slowFrames = slowFrames + 1;
                if (duration >= 2500) {
                    slowFrames = slowFrames + 1;
                }
            } else {
                fastFrames = 0;
                slowFrames = 0;
            }
        }
        // After lowering quality, slow drops by 10. Example: 26 becomes 16, so 10 more slow
        // results are needed before the next step down.
        if (fastFrames > fastFrameLimit) {
            changeQuality(qualityUpAction);
            fastFrames = 0;
        } else if (slowFrames > slowFrameLimit) {
            changeQuality(qualityDownAction);
            slowFrames = slowFrames - 10;
        }
    }

    /**
     * Sets frameRate, which EncodeThread and the fallback format in createEncoderSurface depend
     * on, so it must run before start(). With a media format its bitrate and rate are used;
     * otherwise width * height * bitrate mode and the application's rate mode.
     */
    public MirrorBeginRequestProcessor getBeginRequest() {
        logger.info("getBeginRequest capturePercent:" + captureInfo.capturePercent);
        int height = captureInfo.captureHeight;
        int width = captureInfo.captureWidth;
        int screenWidth = captureInfo.screenWidth;
        int screenHeight = captureInfo.screenHeight;
        int bitrate;
        if (captureInfo.mirrorMediaFormat != null) {
            bitrate = captureInfo.mirrorMediaFormat.getBitrate();
            frameRate = captureInfo.mirrorMediaFormat.getFrameRate();
        } else {
            bitrate = width * height * MirrorApplication.getInstance().getBitrateMode();
            frameRate = MirrorApplication.getInstance().getFramerateMode();
        }
        CodecInfoEntity codecInfoEntity = CodecInfoEntity.newBuilder().setFormat(MirrorController.getInstance().getMimeType()).setBitRate(bitrate).setFrameRate(frameRate).setIFrameInterval(iFrameInterval).build();
        return new MirrorBeginRequestProcessor(screenWidth, screenHeight, captureInfo.capturePercent, captureInfo.isPortrait, codecInfoEntity, width, height);
    }

    /**
     * Only stops the thread. The virtual display and stopped flag are kept, so start() can run
     * again.
     */
    public void restart() {
        logger.info("Restart");
        if (running.get()) {
            synchronized (this) {
                stopEncodeThread();
            }
        } else {
            logger.error("Restart failed, since not running");
        }
    }

    /**
     * Clears the static software fallback state for later encoders, stops the thread, releases the
     * virtual display, and marks this instance so that start() refuses to run again.
     */
    public void stop() {
        synchronized (this) {
            setForceSoftwareEncoder(false);
            if (softwareCodecInfos != null && !softwareCodecInfos.isEmpty()) {
                softwareCodecInfos.clear();
            }
            stopEncodeThread();
            releaseProjection();
            stopped.set(true);
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Signals are dropped while not running. Otherwise the flag is set under frameLock, so the
        // encode thread either sees it before waiting or is woken by notifyAll.
        if (running.get()) {
            synchronized (frameLock) {
                frameAvailable.set(true);
                frameLock.notifyAll();
            }
        }
    }

}
