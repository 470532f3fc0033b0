/*
 * Decodes a video stream with a synchronous MediaCodec on two plain threads. start spawns a decode
 * thread that sizes and creates the codec, starts it only if running is still set, then loops over
 * blocking input dequeues. That loop feeds the config frame and later frames from the FrameSource.
 * Once the config frame is queued, a render thread begins dequeuing output buffers and rendering
 * them to the surface. Both loops run while the shared running flag is true. stop releases the
 * codec, clears the flag, interrupts the decode thread and waits briefly for it.
 */
package mirror.render;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.View;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.CodecInfoEntity;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.MirrorInfoEntity;

import frame.FrameData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

import app.network.FrameCounter;

public class SyncMediaCodecRender implements Renderer {
    static int renderCount = 0;
    private Thread decodeThread;
    private Thread renderThread;
    private MediaCodec codec;
    private static Logger logger = Logger.getLogger("SyncMediaCodecRender");
    /**
     * Count of queued input buffers. At 0 the config frame is due; at 1 frames are skipped until a
     * key frame.
     */
    private int inputCount;
    /**
     * Lets onFirstFrameShown fire once per start; start clears it and the render thread sets it.
     */
    private boolean firstFrameShown;
    /**
     * Loop condition for both threads. start sets it before launching the decode thread and stop
     * clears it. It is read under the lock before the codec starts, so a stop that lands during
     * codec creation gets the new decoder released.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    boolean stopped = false;

    /**
     * Builds and configures a decoder at exactly the given size, with no capability check. If
     * configure fails, the codec is released and the exception rethrown.
     */
    public static MediaCodec createDecoder(String mimeType, int width, int height, int bitRate, int frameRate, int iFrameInterval, Surface surface) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);

        // set bit rate
        format.setInteger("bitrate", bitRate);
        // set frame rate
        format.setInteger("frame-rate", frameRate);
        // set i-frame interval
        format.setInteger("i-frame-interval", iFrameInterval);

        // Asks for input buffers able to hold 640 * 1024 = 655360 bytes per frame.
        format.setInteger("max-input-size", 640*1024);

        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        // set rotation
        format.setInteger("rotation-degrees", MirrorApplication.getInstance().getAngle());

        format.setInteger("priority", 0);

        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // The codec is created only after the format is complete and is configured to render into
        // surface.
        MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
        logger.info("MediaCodecInfo Name: " + decoder.getName());

        try {
            decoder.configure(format, surface, null, 0);
        } catch (RuntimeException e) {
            decoder.release();
            throw e;
        }

        return decoder;
    }

    /**
     * Static accessors through which the anonymous thread bodies reach instance state.
     */
    private static boolean isFirstFrameShown(SyncMediaCodecRender syncMediaCodecRender) {
        return syncMediaCodecRender.firstFrameShown;
    }

    private static AtomicBoolean getRunning(SyncMediaCodecRender syncMediaCodecRender) {
        return syncMediaCodecRender.running;
    }

    private static void setFirstFrameShown(SyncMediaCodecRender syncMediaCodecRender, boolean firstFrameShown) {
        syncMediaCodecRender.firstFrameShown = firstFrameShown;
    }

    @Override
    public void start(final View view, final Surface surface, final MirrorInfoEntity mirrorInfoEntity,
                      final FrameSource frameSource) {
        synchronized (this) {
            // The guard runs under the same lock as stop, so a start while a thread or codec
            // exists is ignored.
            if (decodeThread != null || codec != null) {
                logger.error("Render has already started");
                return;
            }
            FrameCounter.getInstance().setFrameCount(0);
            firstFrameShown = false;

            // The codec is built on this thread rather than the caller's. Any exception, including
            // one from a blocking call, ends the thread after logging.
            decodeThread = new Thread(new Runnable() {
                @Override public void run() {
                    logger.debug("SyncMediaCodecRender->Decode thread start");
                    try {
                        CodecInfoEntity codecInfoEntity = mirrorInfoEntity.getCodecInfo();

                        float percent = mirrorInfoEntity.getMirrorSizePercent();
                        int captureWidth = mirrorInfoEntity.getCaptureWidth();
                        int captureHeight = mirrorInfoEntity.getCaptureHeight();

                        int deviceWidth = mirrorInfoEntity.getScreenWidth();
                        int deviceHeight = mirrorInfoEntity.getScreenHeight();

                        // The capture size is used when it is non-zero, otherwise the screen size
                        // times percent, per axis. E.g. screen 1080x2400 at percent 0.5 with no
                        // capture size gives 540x1200.
                        int codecWidth = captureWidth == 0 ? (int)(deviceWidth * percent) : captureWidth;
                        int codecHeight = captureHeight == 0 ? (int)(deviceHeight * percent) : captureHeight;

                        // For views that isSurfaceView does not accept, the view's size is used
                        // instead, swapped at 90 or 270 degrees.
                        if (!MirrorApplication.getInstance().isSurfaceView(view)) {
                            int viewAngle = MirrorApplication.getInstance().getAngle();

                            if (viewAngle % 180 != 0) {
                                codecWidth = view.getHeight();
                                codecHeight = view.getWidth();
                            } else {
                                codecWidth = view.getWidth();
                                codecHeight = view.getHeight();
                            }

                        }

                        inputCount = 0;
                        MediaCodec decoder = createDecoder(
                                codecInfoEntity.getFormat(),
                                codecWidth,
                                codecHeight,
                                codecInfoEntity.getBitRate(),
                                codecInfoEntity.getFrameRate(),
                                codecInfoEntity.getIFrameInterval(),
                                surface
                        );
                        // Holding the lock across the check and codec.start keeps stop from
                        // running in between. If stop already cleared running, the fresh decoder
                        // is released and the thread exits.
                        synchronized (SyncMediaCodecRender.this) {
                            if (!getRunning(SyncMediaCodecRender.this).get()) {
                                decoder.release();
                                return;
                            }
                            codec = decoder;
                            codec.start();
                        }

                        logger.debug("###### SyncMediaCodecRender->createDecoder: captureWidth = " + captureWidth +
                                        "; captureHeight = " + captureHeight +
                                        "; screenWidth = " + deviceWidth +
                                        "; screenHeight = " + deviceHeight +
                                        "; codecWidth = " + codecWidth +
                                        "; codecHeight = " + codecHeight +
                                        "; percent = " + percent
                        );

                        while (getRunning(SyncMediaCodecRender.this).get()) {
                            // A timeout of -1 waits without limit for a free input buffer; only
                            // non-negative indexes are filled.
                            int index = codec.dequeueInputBuffer(-1);
                            if (index >= 0) {
                                // The first buffer takes the config frame, and the render thread
                                // is started only after that is queued. A null config frame queues
                                // end-of-stream and leaves the loop.
                                if (inputCount == 0) {
                                    logger.debug("Wait for config frame");
                                    FrameData configFrame = frameSource.nextConfigFrame();
                                    if (configFrame != null) {
                                        queueFrame(index, configFrame);
                                        logger.debug("Get config frame");
                                        startRenderThread(frameSource);
                                    } else {
                                        queueEndOfStream(index);
                                        logger.warn("Get null config frame");
                                        break;
                                    }
                                } else {
                                    FrameData frame;
                                    // Skip frames until the first key frame after the config frame
                                    while (true) {
                                        // Skipped frames are dropped, not handed back, and the
                                        // input index stays held until an accepted frame arrives.
                                        // An end-of-stream frame is always accepted.
                                        frame = frameSource.nextFrame();
                                        if ((frame.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                            || (inputCount != 1)
                                            || (frame.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)){
                                            break;
                                        } else {
                                            logger.debug("Wait first key frame");
                                        }
                                    }

                                    queueFrame(index, frame);

                                    if (inputCount == 1) {
                                        logger.debug("Get first key frame");
                                    }
                                }

                                // Counts every queued buffer, so the key-frame filter applies only
                                // to the buffer after the config frame.
                                inputCount++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.warn(e.getMessage());
                    }
                    logger.debug("Decode thread exit");
                }

                private void queueEndOfStream(int index) {
                    codec.queueInputBuffer(index, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }

                // Copies frame bytes into the input buffer and queues them with the frame's flags.
                // Data frames always carry a timestamp of -1 and the end-of-stream buffer carries
                // 0. Null data is queued as length 0.
                private void queueFrame(int index, FrameData frame) {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    int length = 0;
                    if (frame.data != null) {
                        buffer.put(frame.data);
                        length = frame.data.length;
                    }
                    FrameCounter.getInstance().setFrameCount(frame.frameCount);
                    codec.queueInputBuffer(index, 0, length, -1, frame.flags);
                }
            });
            running.set(true);
            decodeThread.start();
        }
    }

    @Override
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Called from the decode thread after the config frame is queued. If a render thread already
     * exists, the call only logs.
     */
    void startRenderThread(final FrameSource frameSource) {
        renderCount = 0;
        if (renderThread != null) {
            logger.error("Render has already started");
            return;
        }

        renderThread = new Thread(new Runnable() {
            @Override public void run() {
                logger.debug("SyncMediaCodecRender->render thread start");
                try {
                    MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
                    while (getRunning(SyncMediaCodecRender.this).get()) {
                        // A timeout of -1 waits without limit. Negative results such as
                        // format-change notices are ignored, and releaseOutputBuffer(index, true)
                        // renders the buffer to the surface.
                        int index = codec.dequeueOutputBuffer(bufInfo, -1);
                        if (index >= 0) {
                            codec.releaseOutputBuffer(index, true);
                            if (!isFirstFrameShown(SyncMediaCodecRender.this)) {
                                setFirstFrameShown(SyncMediaCodecRender.this, true);

                                frameSource.onFirstFrameShown();
                                logger.debug("Fist frame showed");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn(e.getMessage());
                }
                logger.debug("Decode thread exit");
            }
        });

        renderThread.start();
    }

    @Override
    public void stop() {
        // Runs under the start lock. The codec is stopped and released first, then running is
        // cleared so both loops end at their next check. The decode thread is interrupted and
        // awaited for at most 1000 ms; the render thread is not joined.
        synchronized (this) {
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                    codec = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (decodeThread != null) {
                logger.debug("stop thread begin");
                running.set(false);

                decodeThread.interrupt();
                try {
                    decodeThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                logger.debug("stop thread end");
            }
        }
    }
}
