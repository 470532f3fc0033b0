/*
 * Encodes PCM audio to AAC with a MediaCodec in asynchronous mode and hands each encoded buffer to
 * frameSink.dispatchFrame. Producers call reportPcm, which puts buffers on an unbounded queue. The
 * codec's input callback runs on the handler thread created in prepare; it takes one queued buffer
 * per free input slot and feeds it to the codec. Output buffers are wrapped with a running frame
 * index and a timestamp derived from that index, then released back to the codec. Calls must run
 * prepare, then startEncoder; stopAndClear tears down and marks the encoder stopped, so a later
 * startEncoder is refused.
 */
package app.mirror.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AacAudioEncoder {

    private Logger logger = Logger.getLogger("AACAudioEncoder");

    private MediaCodec codec;
    private int maxInputSize;
    private AudioCapture2 frameSink;

    /**
     * Counts encoded output buffers; it supplies both the frame index and the timestamp of every
     * outgoing frame.
     */
    private int frameCount = 0;
    /**
     * Set only by stopAndClear and never cleared, so a stopped instance cannot be started again.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Built lazily on the first findEncoder call and reused after that.
     */
    private MediaCodecList codecList;

    /**
     * Unbounded hand-off from reportPcm callers to the input callback; each element fills one
     * codec input buffer.
     */
    private LinkedBlockingQueue<ByteBuffer> pcmQueue = new LinkedBlockingQueue<>();

    private long startTime = 0;

    /**
     * maxInputSize sets both KEY_MAX_INPUT_SIZE and the byte count declared for every queued
     * input.
     */
    public AacAudioEncoder(AudioCapture2 frameSink, int maxInputSize) {
        this.frameSink = frameSink;
        this.maxInputSize = maxInputSize;
    }

    /**
     * Every callback runs on the handler thread from prepare, and frameCount is touched only in
     * the output callback.
     */
    private class EncoderCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int index) {
            try {
                // Blocks the handler thread until PCM arrives, so input slots are filled in the
                // order buffers were reported.
                ByteBuffer byteBuffer = pcmQueue.take();

                if (null == byteBuffer) {
                    logger.debug("---------- packet null error");
                    return;
                }
                feedInput(mediaCodec, index, byteBuffer);
            } catch (Exception ex) {
                logger.error("onInputBufferAvailable: " + ex.toString());
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int index, @NonNull MediaCodec.BufferInfo bufferInfo) {

            try {
                if (null != codec) {
                    if (frameCount == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    // Steps 23 ms per output frame: frameCount 10 gives 230, passed on as 230,000
                    // after the 1000L factor.
                    long timeStamp = 23 * frameCount;

                    MirrorAudioFrameData audioFrameData = new MirrorAudioFrameData(codec.getOutputBuffer(index), 1, frameCount++, 1000L * timeStamp, false);

                    frameSink.dispatchFrame(audioFrameData);

                    // Released only after dispatchFrame returns, since the frame was built from
                    // this output buffer.
                    codec.releaseOutputBuffer(index, false);
                }
            } catch (Exception ex) {
                logger.error("onOutputBufferAvailable: " + ex.toString());
            }
        }

        private void feedInput(MediaCodec mediaCodec, int index, ByteBuffer byteBuffer) {
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);

            if (byteBuffer != null) {
                // Copies the remaining bytes of the PCM buffer into the codec's input slot.
                inputBuffer.put(byteBuffer);
            }
            // Declares maxInputSize bytes from offset 0 with presentation time -1 and no flags;
            // output timestamps come from frameCount instead.
            mediaCodec.queueInputBuffer(index, 0, maxInputSize, -1, 0);
        }

        @Override
        public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {
        }
    }

    private Handler handler = null;
    private HandlerThread handlerThread = null;

    public void prepare() {
        handlerThread = new HandlerThread("audio encode");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());

        // The handler must exist before createCodec, because setCallback routes every codec
        // callback to its looper.
        codec = createCodec();
    }

    public void stop() {
        try {
            if (null != handler) {
                // Quitting the looper before stopping the codec means pending callback messages
                // are no longer dispatched.
                handler.getLooper().quit();
                handlerThread.interrupt();
            }
            if (null != codec) {
                codec.stop();
                codec.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void reportPcm(ByteBuffer buffer, int length, boolean isFirst) {
        // Null buffers are dropped; put on this unbounded queue returns at once unless the thread
        // is interrupted.
        if (null == buffer) {
            return;
        }
        try {
            pcmQueue.put(buffer);
        } catch (InterruptedException interruptedException) {
            logger.error("reportPCMPackage: " + interruptedException.toString());
        }
    }

    private MediaCodec createCodec() {
        // The lookup only confirms that some encoder lists the AAC type and logs its name; the
        // codec itself comes from createEncoderByType below.
        MediaCodecInfo codecInfo = findEncoder("audio/mp4a-latm");
        if (codecInfo == null) {
            logger.error("Unable to find an appropriate codec for audio/mp4a-latm");
            return null;
        }
        logger.info("selected codec: " + codecInfo.getName());

        MediaCodec mediaCodec = null;

        try {
            // 44.1 kHz, one channel, 96 kbit/s; the max input size matches the byte count
            // feedInput declares.
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

            mediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");

            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            mediaCodec.setCallback(new EncoderCallback(), handler);

            logger.info("audio prepare finishing");
        } catch (IOException e) {
            // mediaCodec stays null here, so null is returned just as in the missing-encoder case.
            logger.info("audio prepare finishing audio prepare fail " + e);
        }

        return mediaCodec;
    }

    /**
     * Returns the first encoder in the regular codec list whose supported types contain mime,
     * compared ignoring case, or null.
     */
    private MediaCodecInfo findEncoder(String mime) {
        if (codecList == null) {
            codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        }
        for (MediaCodecInfo mediaCodecInfo : codecList.getCodecInfos()) {
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            final String[] types = mediaCodecInfo.getSupportedTypes();
            for (final String type : types) {
                if (type.equalsIgnoreCase(mime)) {
                    return mediaCodecInfo;
                }
            }
        }
        return null;
    }

    /**
     * The check sits under the same lock as stopAndClear, so a late start cannot restart a
     * released codec. prepare must have produced a codec.
     */
    void startEncoder() {
        synchronized (this) {
            if (stopped.get()) {
                logger.error("Encoder has been stopped");
                return;
            }
            codec.start();
        }
    }

    void stopAndClear() {
        synchronized (this) {
            stop();
            stopped.set(true);
            // Drops PCM that was reported but not yet fed to the codec.
            pcmQueue.clear();
        }
    }
}
