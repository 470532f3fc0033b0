/*
 * Decodes a video stream with an asynchronous MediaCodec and renders it straight to the given
 * Surface. start creates a HandlerThread and posts a task to it. The task sizes the codec from the
 * mirror info or the view, builds it through createDecoder (which falls back to findWorkableSize
 * when the size is unsupported), and starts it, making up to five attempts. Codec callbacks then
 * pull the config frame and later frames from the FrameSource, skipping until a key frame, and
 * stamp each with a non-decreasing timestamp. The static active thread id makes callbacks tied to
 * an older decoder thread stand down. stop releases the codec, nulls it so pending callbacks
 * return, and quits the thread.
 */
package mirror.render;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.view.Surface;
import android.view.View;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.CodecInfoEntity;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.MirrorInfoEntity;

import frame.FrameData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.network.FrameCounter;

public class MediaCodecRender implements Renderer {
    // Id of the decoder thread whose callbacks may still feed the codec
    static private int activeThreadId = 0;
    /**
     * Error flag: start sets it false, onError posts true unless stopped, and the observer added
     * in start logs the error and posts false again.
     */
    private final MutableLiveData errorState = new MutableLiveData();
    private Logger logger = Logger.getLogger("MediaCodecRender");
    private HandlerThread decodeThread;
    private Handler handler = null;
    private MediaCodec codec;
    /**
     * Count of input buffers queued to the current codec. At 0 the next buffer takes the config
     * frame; at 1 a key frame is awaited. It is reset before each codec is created.
     */
    private int inputCount;
    /**
     * Makes onFirstFrameShown fire once per start: startDecoding clears it and the first rendered
     * output buffer sets it.
     */
    private boolean firstFrameShown;
    /**
     * Microsecond timestamp of the last queued input. computeTimestampMicros never returns less
     * than this, and buffers that are skipped or fail reuse it.
     */
    private long lastTimestamp;
    /**
     * Set through setStopped; while true, input callbacks return without feeding the codec and
     * onError posts nothing.
     */
    boolean stopped = false;

    /**
     * Creates a decoder for mimeType that renders to surface. The codec is returned configured but
     * not started.
     */
    public MediaCodec createDecoder(String mimeType, int width, int height, int bitRate, int frameRate, int iFrameInterval, boolean isPortrait, Surface surface) throws IOException {
        logger.info("createDecoder format:" + mimeType + " width:" + width + " height:" + height + " frameRate:" + frameRate + " isPortrait:" + isPortrait + " bitRate:" + bitRate);
        // The decoder is picked by MIME type alone, and its capabilities for that type are then
        // queried to test the requested size.
        MediaCodec decoder = MediaCodec.createDecoderByType(mimeType);
        MediaCodecInfo codecInfo = decoder.getCodecInfo();
        logger.info("MediaCodecInfo Name:" + codecInfo.getName());
        MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
        boolean isSizeSupported = videoCapabilities.isSizeSupported(width, height);
        logger.info("isSupport:" + isSizeSupported);
        // If the decoder rejects the requested size, a smaller aligned size it accepts replaces
        // it; isPortrait only matters on this path.
        if (!isSizeSupported) {
            WorkableSize workableSize = findWorkableSize(videoCapabilities, width, height, isPortrait);
            width = workableSize.width;
            height = workableSize.height;
        }
        logger.info("createVideoFormat:" + mimeType + "   width:" + width + " height:" + height);
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        // Surface color format, because decoded frames go straight to the Surface passed to
        // configure.
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // set bit rate
        format.setInteger("bitrate", bitRate);
        // set frame rate
        format.setInteger("frame-rate", frameRate);
        // set i-frame interval
        format.setInteger("i-frame-interval", iFrameInterval);

        // set rotation
        // The angle is read once here, so a later angle change does not reach this codec.
        format.setInteger("rotation-degrees", MirrorApplication.getInstance().getAngle());

        // Under MediaFormat's priority key, 0 asks for realtime priority.
        format.setInteger("priority", 0);

        logger.info(" before configure...");
        try {
            // No crypto and flags 0, so the codec is set up as a decoder that renders into
            // surface.
            decoder.configure(format, surface, null, 0);
        } catch (RuntimeException e) {
            // Releases the codec when configure fails so no half-built instance is left, then
            // rethrows to the caller.
            decoder.release();
            throw e;
        }
        logger.info("configure...");

        return decoder;
    }

    /**
     * Collects aligned widths counting down from width and aligned heights counting down from
     * height, both in descending order. It then tries pairs until isSizeSupported accepts one, so
     * the first supported pair in scan order wins. The supported-range lookups do not enter the
     * search.
     */
    WorkableSize findWorkableSize(MediaCodecInfo.VideoCapabilities videoCapabilities, int width, int height, boolean isPortrait) {
        logger.info("tryToFindWorkableSize width:" + width + "  height:" + height);
        // Both fields are assigned once the search ends, or set to 1920x1080 by the catch.
        WorkableSize workableSize = new WorkableSize();
        try {

            // Aligned candidate widths and heights, counting down to 600
            List<Integer> candidateWidths = new ArrayList<>();
            List<Integer> candidateHeights = new ArrayList<>();
            boolean found = false;

            Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
            if (widthRange.getUpper() > 2880) {
                widthRange = new Range<>(widthRange.getLower(), 2880);
            }

            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            if (heightRange.getUpper() > 2880) {
                heightRange = new Range<>(heightRange.getLower(), 2880);
            }

            // A dimension is added as a candidate only when it is a multiple of its alignment.
            int widthAlignment = videoCapabilities.getWidthAlignment();
            int heightAlignment = videoCapabilities.getHeightAlignment();
            logger.info("widthAlignment:" + widthAlignment + " heightAlignment:" + heightAlignment);

            int tempWidth = width;
            while (true) {
                // Non-aligned values step down through continue, which skips the stop test. E.g.
                // width 1000 and alignment 16: 1000 steps to 992, then 992, 976 and so on to 608
                // are added. 607 passes the stop test, the steps run past 600 to 592, which is
                // added, and 591 ends the collection. So the first aligned value at or below 600
                // is included.
                if (tempWidth % widthAlignment != 0) {
                    tempWidth--;
                    continue;
                } else {
                    candidateWidths.add(tempWidth);
                }

                tempWidth--;
                if (tempWidth <= 600) {
                    int tempHeight = height;
                    while (true) {
                        if (tempHeight % heightAlignment != 0) {
                            tempHeight--;
                            continue;
                        } else {
                            candidateHeights.add(tempHeight);
                        }

                        tempHeight--;
                        if (tempHeight <= 600) {
                            int candidateWidth = 0;
                            int candidateHeight = 0;

                            // Portrait puts widths in the outer loop, so the largest width with
                            // any supported height wins, paired with its largest such height.
                            // Landscape puts heights outside and so favours height first.
                            if (isPortrait) {
                                for (int i = 0; i < candidateWidths.size(); i++) {
                                    candidateWidth = candidateWidths.get(i);
                                    for (int j = 0; j < candidateHeights.size(); j++) {
                                        candidateHeight = candidateHeights.get(j);
                                        if (videoCapabilities.isSizeSupported(candidateWidth, candidateHeight)) {
                                            width = candidateWidth;
                                            height = candidateHeight;
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (found) {
                                        break;
                                    }
                                }

                            } else {
                                for (int i = 0; i < candidateHeights.size(); i++) {
                                    candidateHeight = candidateHeights.get(i);
                                    for (int j = 0; j < candidateWidths.size(); j++) {
                                        candidateWidth = candidateWidths.get(j);
                                        if (videoCapabilities.isSizeSupported(candidateWidth, candidateHeight)) {
                                            width = candidateWidth;
                                            height = candidateHeight;
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (found) {
                                        break;
                                    }
                                }
                            }

                            // If no pair was supported, width and height still hold the requested
                            // values, and those are returned unchanged.
                            workableSize.height = height;
                            workableSize.width = width;
                            break;
                        }
                    }

                    break;
                }
            }

        } catch (Exception ex) {
            logger.error("tryToFindWorkableSize error:" + ex.toString());
            // Any exception during the search yields a fixed 1920x1080. The result log below still
            // prints the values that were passed in.
            workableSize.height = 1080;
            workableSize.width = 1920;
        }

        logger.info("tryToFindWorkableSize result:" + width + "*" + height);
        return workableSize;
    }

    /**
     * The backing field is static, so every MediaCodecRender instance shares one active id, and
     * the decoder task that started most recently holds it.
     */
    static private int getActiveThreadId() {
        return activeThreadId;
    }

    static private void setActiveThreadId(int activeThreadId) {
        MediaCodecRender.activeThreadId = activeThreadId;
    }

    // Never returns a timestamp earlier than the last queued one
    private long computeTimestampMicros() {
        // Based on System.nanoTime, which is monotonic within the process, divided down to
        // microseconds.
        long micros = System.nanoTime() / 1000;
        if (micros < lastTimestamp) {
            // Adding the gap sets micros exactly to lastTimestamp, so equal timestamps can repeat.
            // E.g. now 5000 with last 5200 gives 5200.
            micros += lastTimestamp - micros;
        }
        return micros;
    }

    /**
     * Returns at once after posting the setup to a new decoder thread, so the codec is created and
     * started after the caller has moved on.
     */
    private void startDecoding(final View view, Surface surface,
                               final MirrorInfoEntity mirrorInfoEntity, final FrameSource frameSource) {

        // A second start while a thread or codec still exists is ignored, so stop must run before
        // decoding can restart.
        if (decodeThread != null || codec != null) {
            logger.error("Render has already started");
            return;
        }

        decodeThread = new HandlerThread("Frame decoder");
        decodeThread.start();

        firstFrameShown = false;
        // The handler uses the decoder thread's looper, so the task below runs on that thread
        // rather than the caller's.
        handler = new Handler(decodeThread.getLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                // The id is captured by the callbacks below and checked against the static active
                // id to tell whether they still belong to the current decoder thread.
                final int threadId = MediaCodecRender.this.decodeThread.getThreadId();
                setActiveThreadId(threadId);
                // Up to five attempts to create and start the decoder
                for (int k = 0; k < 5; k++) {
                    logger.info("threadID:" + threadId + " Run a new Frame decoder thread: time->" + k);
                    try {
                        CodecInfoEntity codecInfoEntity = mirrorInfoEntity.getCodecInfo();

                        float percent = mirrorInfoEntity.getMirrorSizePercent();

                        int captureWidth = mirrorInfoEntity.getCaptureWidth();
                        int captureHeight = mirrorInfoEntity.getCaptureHeight();

                        int deviceWidth = mirrorInfoEntity.getScreenWidth();
                        int deviceHeight = mirrorInfoEntity.getScreenHeight();

                        // The capture size is used when it is non-zero, otherwise the screen size
                        // times percent, per axis. E.g. capture 0x0, screen 1080x2400 and percent
                        // 0.5 give 540x1200.
                        int codecWidth = captureWidth == 0 ? (int)(deviceWidth * percent) : captureWidth;
                        int codecHeight = captureHeight == 0 ? (int)(deviceHeight * percent) : captureHeight;

                        // For views that isSurfaceView does not accept, the view's size replaces
                        // the values above. It is swapped at 90 or 270 degrees, so a 1920x1080
                        // view at angle 90 gives 1080x1920.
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

                        logger.info("threadID:" + threadId +
                            " time: "+ k + "-->" +
                            "###### MediaCodecRender->createDecoder: captureWidth = " + captureWidth +
                            "; captureHeight = " + captureHeight +
                            "; screenWidth = " + deviceWidth +
                            "; screenHeight = " + deviceHeight +
                            "; codecWidth = " + codecWidth +
                            "; codecHeight = " + codecHeight +
                            "; percent = " + percent);

                        int bitRate = codecInfoEntity.getBitRate();

                        // Reset so the new codec's first input buffer receives the config frame.
                        inputCount = 0;
                        // Releases a codec left behind by a failed earlier attempt. The field is
                        // nulled first so any of its callbacks see null and return.
                        if (codec != null) {
                            MediaCodec previous = codec;
                            codec = null;
                            previous.release();
                        }
                        codec = createDecoder(
                                codecInfoEntity.getFormat(),
                                codecWidth,
                                codecHeight,
                                bitRate,
                                codecInfoEntity.getFrameRate(),
                                codecInfoEntity.getIFrameInterval(),
                                mirrorInfoEntity.getIsPortrait(),
                                surface
                        );

                        // From start onward, these callbacks drive all input and output.
                        codec.setCallback(new MediaCodec.Callback() {
                            @Override
                            public void onInputBufferAvailable(MediaCodec codec, int index) {
                                // With the codec gone or the renderer stopped, the buffer index is
                                // dropped without being queued.
                                if ((MediaCodecRender.this.codec == null) || stopped) {
                                    return;
                                }

                                // The buffer is dropped if another decoder thread has since become
                                // active.
                                if (getActiveThreadId() != threadId) {
                                    logger.warn("try to get frame in last thread:" + threadId);
                                    return;
                                }

                                try {
                                    // The first buffer of each codec carries the config frame. A
                                    // null config frame instead ends the stream with an empty
                                    // end-of-stream buffer.
                                    if (inputCount == 0) {
                                        logger.debug("threadID:" + threadId + " Wait for config frame");
                                        FrameData configFrame = frameSource.nextConfigFrame();
                                        if (configFrame != null) {
                                            queueFrame(codec, index, codec.getInputBuffer(index), configFrame);
                                            logger.debug("threadID:" + threadId + " Get config frame");
                                        } else {
                                            queueEndOfStream(codec, index);
                                            logger.warn("BUFFER_FLAG_END_OF_STREAM");
                                        }
                                    } else {
                                        ByteBuffer buffer = codec.getInputBuffer(index);
                                        FrameData frame = frameSource.nextFrame();

                                        // The active thread can change while nextFrame is waiting.
                                        // The frame is then handed back to the source through
                                        // onFrame and this buffer is left unqueued.
                                        if (getActiveThreadId() != threadId) {
                                            logger.warn("try to get frame in last thread:" + threadId + "reinsert again");
                                            frameSource.onFrame(frame);
                                            return;
                                        }

                                        // This is only logged; an end-of-stream frame still passes
                                        // the filter below and is queued with its flag.
                                        if (frame.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                            logger.warn("BUFFER_FLAG_END_OF_STREAM");
                                        }

                                        // Buffers are filtered while inputCount is 1, until a frame
                                        // whose flags equal the key-frame or end-of-stream flag.
                                        if ((frame.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                                || (inputCount != 1)
                                                || (frame.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)){


                                            queueFrame(codec, index, buffer, frame);

                                            if (inputCount == 1) {
                                                logger.debug("threadID:" + threadId + " Get first key frame");
                                            }

                                        } else {
                                            // E.g. once the config frame is queued (inputCount 1),
                                            // a frame with flags 0 fails all three tests. Its data
                                            // is dropped, an empty buffer is queued at
                                            // lastTimestamp to hand the index back, and the return
                                            // leaves inputCount at 1 so the next frame is tested
                                            // again.
                                            logger.debug("threadID:" + threadId + " Wait first key frame");
                                            codec.queueInputBuffer(index, 0, 0, lastTimestamp, 0);
                                            return;
                                        }
                                    }

                                    // Counts every buffer handled here, except ones skipped while
                                    // waiting for the first key frame.
                                    inputCount++;
                                } catch (Exception e) {
                                    logger.error("onInputBufferAvailable Exception:" + e.toString());
                                }
                            }

                            @Override
                            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                                if ((MediaCodecRender.this.codec == null)) {
                                    return;
                                }

                                try {
                                    // The timestamp overload of releaseOutputBuffer renders the
                                    // buffer to the configured surface.
                                    codec.releaseOutputBuffer(index, -1L);

                                    // Because only startDecoding clears this flag, the source
                                    // hears about the first frame once per start.
                                    if (!firstFrameShown) {
                                        firstFrameShown = true;

                                        frameSource.onFirstFrameShown();
                                        logger.debug("threadID:" + threadId + " Fist frame showed");
                                    }
                                } catch (Exception e)
                                {
                                    logger.error("onOutputBufferAvailable:" + e.toString());
                                }

                            }

                            // Queues an empty buffer flagged end-of-stream and advances
                            // lastTimestamp so later inputs cannot go back in time.
                            private void queueEndOfStream(MediaCodec codec, int index) {
                                long currentTimestamp = computeTimestampMicros();
                                codec.queueInputBuffer(index, 0, 0, currentTimestamp, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                lastTimestamp = currentTimestamp;
                            }

                            // Copies the frame bytes into the input buffer, records the frame's
                            // count, and queues it with the frame's flags and a non-decreasing
                            // timestamp. If any of that throws, an empty unflagged buffer is
                            // queued at lastTimestamp so the index returns to the codec.
                            private void queueFrame(MediaCodec codec, int index, ByteBuffer buffer, FrameData frame) {
                                if ((MediaCodecRender.this.codec == null)) {
                                    return;
                                }

                                try {
                                    int length = 0;
                                    // A frame with null data is queued with length 0 but keeps its
                                    // flags.
                                    if (frame.data != null) {
                                        buffer.put(frame.data);
                                        length = frame.data.length;
                                    }
                                    long currentTimestamp = getCurrentTimestamp(MediaCodecRender.this);
                                    FrameCounter.getInstance().setFrameCount(frame.frameCount);
                                    codec.queueInputBuffer(index, 0, length, currentTimestamp, frame.flags);

                                    lastTimestamp = currentTimestamp;
                                } catch (Exception e) {
                                    logger.error("queueInputData Exception:" + e.toString());
                                    try {
                                        codec.queueInputBuffer(index, 0, 0, lastTimestamp, 0);
                                    } catch (Exception ex) {
                                        logger.error("queueInputData Exception:" + ex.toString());
                                    }
                                }
                            }

                            // Posts true to errorState unless stopped. The observer registered in
                            // start then logs it and clears it.
                            @Override
                            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException exp) {
                                logger.error("onError:" + exp.toString());
                                if (!stopped) {
                                    errorState.postValue(true);
                                }

                            }

                            @Override
                            public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                                if (mediaFormat != null) {
                                    logger.info("onOutputFormatChanged format" + mediaFormat.toString());
                                } else {
                                    logger.info("onOutputFormatChanged format is null ");
                                }
                            }
                        });

                        logger.info("threadID:" + threadId + " start");
                        codec.start();
                        logger.info("threadID:" + threadId + " start Success");

                        break;

                    } catch (MediaCodec.CodecException e) {
                        e.printStackTrace();
                        // The error code is logged before the same 300 ms back-off as the generic
                        // branch.
                        logger.error("time: "+ k + "-->Run CodecException ErrorCode:" + e.getErrorCode() + "CodecException:" + e.toString() );
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("time: "+ k + "-->Run Exception:" + e.toString() );
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                logger.info("END a new Frame decoder thread:");
            }
        });
    }

    /**
     * Static route to computeTimestampMicros for the callback's queueFrame.
     */
    private static long getCurrentTimestamp(MediaCodecRender mediaCodecRender) {
        return mediaCodecRender.computeTimestampMicros();
    }

    @Override
    public void start(final View view, Surface surface,
                      final MirrorInfoEntity mirrorInfoEntity, final FrameSource frameSource) {
        // start and stop hold the same lock, so a start and a stop cannot interleave here.
        synchronized (this) {
            // The shared frame counter starts again from 0 for each start.
            FrameCounter.getInstance().setFrameCount(0);
            startDecoding(view, surface, mirrorInfoEntity, frameSource);
            // LiveData.setValue and observeForever must run on the main thread, so start has to be
            // called there.
            errorState.setValue(false);
            // The hasObservers check keeps repeated starts on one instance from adding duplicate
            // observers.
            if (!errorState.hasObservers()) {
                errorState.observeForever(new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean isError) {
                        // The observer's only effects are logging the error and resetting the flag
                        // to false.
                        if (isError) {
                            logger.error("isError onChanged: " + isError);
                            errorState.postValue(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    @Override
    public void stop() {
        logger.info("Stop");
        synchronized (this) {
            // The codec is released and nulled first, so pending callbacks see null and return. The
            // field is nulled even if stop or release throws.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    logger.error("fail to stop Decoder, exception:" + e);
                }
                try {
                    codec.release();
                } catch (Exception e) {
                    logger.error("fail to stop Decoder, exception:" + e);
                }
                codec = null;
            }

            // Quitting the looper ends the HandlerThread. Nulling the thread and handler, together
            // with the codec above, lets a later start pass the guard in startDecoding.
            if (decodeThread != null) {
                decodeThread.quit();
                this.handler.getLooper().quit();
                decodeThread = null;
                this.handler = null;
            }
        }

        logger.info("Stop...");
    }

    /**
     * Result holder for findWorkableSize; as an inner class it is created from an instance method.
     */
    class WorkableSize {
        public int width;
        public int height;
    }
}
