/*
 * Decodes incoming audio frames with an asynchronous MediaCodec and hands each decoded chunk to
 * RawDataDispatcher. The constructor registers for data, starts a dedicated handler thread and
 * configures the codec so its callbacks run on that thread; start() must then be called to start
 * the codec. onData queues each frame and posts a drain to the decode thread, where queued frames
 * are paired with the input indices the codec has reported. stop() and release() unregister, clear
 * the queue, stop and release the codec and quit the thread's looper.
 */
package app.rawaudio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto.ClientType;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import stream.MirrorFrame;

/**
 * decode received data from other mobile device
 *
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioDecoder implements MirrorService.DataListener, Startable {

    private static final Logger LOG = Logger.getLogger("RawDataFromAudioDecoder");
    private MediaCodec codec;
    private AudioFormatInfo formatInfo = null;
    private ClientType clientType = ClientType.Android;

    private HandlerThread decodeThread = null;
    private Handler decodeHandler = null;
    /**
     * Stays null until initDecoder has attached the callback; it is volatile because onData reads
     * it, and onData may run on another thread.
     */
    private volatile AudioDecoderCallback decoderCallback = null;
    /**
     * Frames wait here from onData until an input index is free; the queue has no capacity bound,
     * so put does not wait for room.
     */
    private LinkedBlockingQueue<MirrorFrame> packetQueue;

    public AudioDecoder(AudioFormatInfo info, ClientType clientType) {

        packetQueue = new LinkedBlockingQueue<>();
        // Registered before the codec exists, so frames that arrive while initDecoder runs simply
        // accumulate in packetQueue.
        MirrorManager.getInstance().getService().addDataListener(this);

        decodeThread = new HandlerThread("AudioDecode");
        decodeThread.start();

        // The handler must exist before initDecoder, which passes it to setCallback so that every
        // codec callback runs on this thread.
        decodeHandler = new Handler(decodeThread.getLooper());

        // Set before initDecoder because the codec-specific data chosen there depends on the
        // client type.
        this.clientType = clientType;

        boolean result = initDecoder(info);
        LOG.error("initDecoderInfo Result: " + result);
    }

    private class AudioDecoderCallback extends MediaCodec.Callback {
        // Input indices waiting for a frame; only touched on the decode thread.
        private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {

            try {
                // The index is kept until a frame arrives, so the decode thread never waits here.
                freeInputs.add(index);
                // Feeds any frames that are already waiting right away, instead of holding the new
                // index until the next onData.
                drainInput(codec);
            } catch (Exception e) {
                LOG.error("onInputBufferAvailable: "+e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            try {

                ByteBuffer buffer = codec.getOutputBuffer(index);
                if (buffer != null && info.size > 0) {
                    // The bytes are copied out so the codec buffer can be released at once below;
                    // a zero-size chunk is not dispatched but is still released.
                    byte[] array = new byte[info.size];
                    buffer.get(array, 0, info.size);
                    RawDataDispatcher.getInstance().dispatchFrame(array);
                }
                // Reads the outer field so that release is skipped once release() has cleared it.
                if (AudioDecoder.this.codec != null)
                    AudioDecoder.this.codec.releaseOutputBuffer(index, -1);
            } catch (Exception e) {
                LOG.error("onOutputBufferAvailable Exception e:" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {

            if (format != null)
                LOG.error("onOutputFormatChanged e:" + format.toString());
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {

            if (e != null)
                LOG.error("onError Exception e:" + e.toString());
        }

        private void drainInput(MediaCodec codec) {
            // Each pass pairs one queued frame with one free index and stops when either runs out,
            // so leftovers wait for the next onInputBufferAvailable or posted drain.
            while (codec != null && !freeInputs.isEmpty()) {
                MirrorFrame packet = packetQueue.poll();
                if (packet == null) {
                    return;
                }
                if (packet.data == null) {
                    LOG.debug("---------- packet null error");
                    // A frame without data is discarded without using up an input index.
                    continue;
                }
                queueInputData(codec, freeInputs.poll(), packet);
            }
        }

        private void queueInputData(MediaCodec codec, int index, MirrorFrame packet) {

            try {
                ByteBuffer buffer = codec.getInputBuffer(index);
                int len = packet.data.length;
                if (packet.data != null && len <= buffer.remaining()) {
                    buffer.put(packet.data);
                } else {
                    LOG.error("queueInputData frame does not fit input buffer, dropped");
                    // The frame is dropped, but the index is still queued as an empty buffer so
                    // the codec gets it back rather than losing it.
                    len = 0;
                }
                codec.queueInputBuffer(index, 0, len, -1, 0);

            } catch (Exception e) {
                LOG.error("queueInputData Exception e:" + e.toString());
                e.printStackTrace();
            }
        }
    }

    private boolean initDecoder(AudioFormatInfo info) {
        boolean result = true;
        try {
            formatInfo = info;
            // Throws if no decoder exists for the MIME type, and the catch below then undoes the
            // registration.
            codec = MediaCodec.createDecoderByType(info.getAudioFormat());

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, formatInfo.getAudioFormat());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, formatInfo.getChannel());
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, formatInfo.getSampleRate());
            format.setInteger(MediaFormat.KEY_BIT_RATE, formatInfo.getSampleRate());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            byte[] CSD = null; // AudioSpecificConfig depends on the client type
            if (clientType == ClientType.Android) {
                CSD = new byte[]{0x12, 0x08}; //AAC LC + Mono + 44.1 kHz
            } else if (clientType == ClientType.iOS) {
                format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                CSD = new byte[]{0x12, 0x10}; //AAC LC + Stereo + 44.1 kHz
            }

            // Client types other than Android and iOS leave CSD null, so no csd-0 entry is set.
            if (CSD != null && CSD.length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(CSD));
            }

            codec.configure(format, null, null, 0);
            AudioDecoderCallback callback = new AudioDecoderCallback();
            codec.setCallback(callback, decodeHandler);
            // Published last, so onData only starts posting drains once the codec is wired to the
            // decode thread; frames queued earlier are drained by the first
            // onInputBufferAvailable.
            decoderCallback = callback;

        } catch (Exception ex) {
            // Any failure while creating or configuring the codec yields false and unregisters
            // the instance from data.
            MirrorManager.getInstance().getService().removeDataListener(this);
            packetQueue.clear();
            if (codec != null) {
                codec.release();
                codec = null;
            }
            result = false;
            LOG.error("Exception on initDecoderInfo: ex = " + ex);
        }
        return result;
    }

    @Override
    public void onData(MirrorFrame frame) {

        try {
            packetQueue.put(frame);
            // Local copies make the null checks and the post use the same values.
            final AudioDecoderCallback callback = decoderCallback;
            Handler handler = decodeHandler;
            if (callback != null && handler != null) {
                // codec is read when the task runs on the decode thread, so a drain that runs
                // after release() sees null and does nothing.
                handler.post(() -> callback.drainInput(codec));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // Unregistering first stops new frames from being queued while the codec is torn down.
        MirrorManager.getInstance().getService().removeDataListener(this);
        if (packetQueue != null) {
            packetQueue.clear();
        }

        LOG.debug("------a, stop mDecoder start ");
        if (codec != null) {
            try {
                // If stop or release throws, the field stays set, yet the thread below is still
                // shut down.
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LOG.debug("------a, stop mHandlerThread start ");
        if (decodeThread != null) {

            decodeThread.interrupt();
            decodeThread = null;
            // Quitting the looper ends the decode thread and discards any drains still pending.
            decodeHandler.getLooper().quit();
        }
    }

    @Override
    public void start() {

        // Does nothing if the codec could not be created or configured.
        if (codec != null)
            codec.start();
    }

    @Override
    public void stop() {
        release();
    }
}
