/*
 * Decodes compressed audio frames from the mirror service into PCM and hands the result to every
 * RawDataDispatcher listener. The constructor registers for frames and configures an asynchronous
 * MediaCodec whose callbacks run on a dedicated handler thread. onFrame queues each frame and
 * posts a drain to that thread, where the input indices the codec offers are paired with queued
 * frames. Decoded output is copied out and dispatched before its buffer is returned. The expected
 * order is constructor, then start() to run the codec, then stop() or release() to tear everything
 * down.
 */
package audio.playback;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorManager;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import frame.FrameData;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class AudioDecoder implements MirrorService.FrameListener, Startable  {

    private static final Logger logger = Logger.getLogger("RawDataFromAudioDecoder");
    private MediaCodec codec;
    private HandlerThread decodeThread = null;
    private AudioFormatInfo audioFormat = null;
    private ScreenMirrorProto.ClientType clientType = ScreenMirrorProto.ClientType.Android;
    private Handler handler = null;
    /**
     * Set only after configuration succeeds and read by onFrame on the frame thread, hence
     * volatile; while it is null, onFrame only queues.
     */
    private volatile DecoderCallback decoderCallback = null;
    /**
     * Compressed frames, put on the mirror service's thread and polled on the decode thread; the
     * queue is unbounded, so put does not wait for space.
     */
    private LinkedBlockingQueue packetQueue = new LinkedBlockingQueue();

    public AudioDecoder(AudioFormatInfo info, ScreenMirrorProto.ClientType clientType) {
        // Registered before the codec exists, so frames that arrive during setup accumulate in
        // packetQueue until the started codec offers input buffers.
        MirrorManager.getInstance().getMirrorService().addFrameListener(this);
        this.decodeThread = new HandlerThread("AudioDecode");
        this.decodeThread.start();
        // All codec callbacks run on this handler's thread.
        this.handler = new Handler(this.decodeThread.getLooper());
        this.clientType = clientType;
        // A failed configuration is logged and unregisters from frames; the object is still built.
        // If the codec could not be created or configured, codec is null and start() does nothing.
        boolean state = configureDecoder(info);
        logger.error("initDecoderInfo Result: " + state);
    }

    private boolean configureDecoder(AudioFormatInfo audioFormat) {
        try {
            this.audioFormat = audioFormat;
            // Throws if no decoder handles the MIME type; the catch below then undoes the
            // registration.
            this.codec = MediaCodec.createDecoderByType(this.audioFormat.getAudioFormat());

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, this.audioFormat.getAudioFormat());
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, this.audioFormat.getChannel());
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, this.audioFormat.getSampleRate());
            format.setInteger(MediaFormat.KEY_BIT_RATE, this.audioFormat.getSampleRate());
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Codec-specific data (AudioSpecificConfig) depends on the sending client
            byte[] extraData = null;
            // Client types other than Android and iOS get neither codec-specific data nor the ADTS
            // flag.
            if (clientType == ScreenMirrorProto.ClientType.Android) {
                extraData = new byte[]{(byte)18, (byte)8};
            } else if (clientType == ScreenMirrorProto.ClientType.iOS) {
                // iOS frames carry ADTS headers, so the codec is told to parse them.
                format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                extraData = new byte[]{(byte)18, (byte)16};

            }

            if (extraData != null && extraData.length > 0) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(extraData));
            }

            this.codec.configure(format, null, null, 0);
            DecoderCallback callback = new DecoderCallback();
            // Binding the callbacks to the decode thread's handler is what keeps freeInputs
            // confined to one thread.
            this.codec.setCallback(callback, handler);
            // Set only after the callback is installed, so onFrame does not post drains for a
            // codec that is only partly configured.
            decoderCallback = callback;
        } catch (Exception e) {
            logger.error("Exception on initDecoderInfo: ex = "+ e);
            // Unregistering stops further frames; queued frames are discarded because no codec
            // will consume them.
            MirrorManager.getInstance().getMirrorService().removeFrameListener(this);
            packetQueue.clear();
            if (this.codec != null) {
                this.codec.release();
                this.codec = null;
            }
            return false;
        }
        return true;
    }

    private class DecoderCallback extends MediaCodec.Callback {
        // Input indices waiting for a frame; only touched on the decode thread.
        private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>();

        /**
         * Pairs one free input index with one queued frame until either runs out. For example,
         * with two free indices and three queued frames, two frames are submitted and the third
         * waits for the next onInputBufferAvailable. A frame with null data is dropped without
         * using an index.
         */
        private void drainInput(MediaCodec codec) {
            // A null codec, which a drain posted after release receives, ends the loop at once.
            while (codec != null && !freeInputs.isEmpty()) {
                FrameData packet = (FrameData) packetQueue.poll();
                if (packet == null) {
                    return;
                }
                if (packet.data == null) {
                    logger.debug("---------- packet null error");
                    continue;
                }
                queueInputData(codec, freeInputs.poll(), packet);
            }
        }

        /**
         * Copies the whole frame into the input buffer. A frame larger than the buffer is
         * submitted as zero bytes instead, so the index still goes back to the codec.
         */
        private void queueInputData(MediaCodec codec, int index, FrameData packet) {
            try {
                ByteBuffer inBuffer = codec.getInputBuffer(index);
                int length = packet.data.length;
                byte[] bytes = packet.data;
                if (bytes != null && length <= inBuffer.remaining()){
                    inBuffer.put(bytes);
                } else {
                    logger.error("queueInputData frame does not fit input buffer, dropped");
                    length = 0;
                }
                // Passes a presentation time of -1 and no flags, so this path does not signal end
                // of stream.
                codec.queueInputBuffer(index, 0, length, -1, 0);
            } catch (Exception e) {
                logger.error("queueInputData Exception e:" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            if (e != null) {
                logger.error("onError Exception e:" + e.toString());
            }
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            try {
                // The index is kept until a frame arrives, so the decode thread never waits here.
                // A frame with null data is skipped and the index stays for the next frame.
                freeInputs.add(index);
                drainInput(codec);
            } catch (Exception e) {
                logger.error("onInputBufferAvailable: " +e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                // The copied info.size bytes are dispatched synchronously, so every
                // AudioDataListener runs on the decode thread before this output buffer is
                // released.
                ByteBuffer outBuffer = codec.getOutputBuffer(index);
                byte[] pcm = null;
                if (outBuffer != null && info.size > 0){
                    pcm = new byte[info.size];
                    outBuffer.get(pcm, 0, info.size);
                    RawDataDispatcher.getInstance().dispatch(pcm);
                }
                // Once release() has cleared the codec field, the index is not handed back to the
                // released codec.
                if (getCodec() != null) {
                    getCodec().releaseOutputBuffer(index, -1);
                }
            } catch (Exception e) {
                logger.error("onOutputBufferAvailable Exception e:" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            if (format != null) {
                logger.error("onOutputFormatChanged e:" + format.toString());
            }
        }
    }

    private MediaCodec getCodec() {
        return codec;
    }

    @Override
    public void onFrame(FrameData frame) {
        try {
            packetQueue.put(frame);
            // The drain is posted rather than run here because freeInputs may only be touched on
            // the decode thread. getCodec() is read when the task runs, so a drain that runs after
            // release sees null and does nothing.
            final DecoderCallback callback = decoderCallback;
            if (callback != null) {
                handler.post(() -> callback.drainInput(getCodec()));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames are unregistered first so no new ones arrive, then the queue is cleared and the codec
     * released. The looper is quit last.
     */
    public void release() {
        MirrorManager.getInstance().getMirrorService().removeFrameListener(this);
        if (packetQueue != null){
            packetQueue.clear();
        }

        logger.debug("------a, stop mDecoder start ");
        if (codec != null) {
            try {
                // Stopping before releasing ends the callback stream. Exceptions are swallowed so
                // that the thread is still quit below.
                this.codec.stop();
                this.codec.release();
                this.codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        logger.debug("------a, stop mHandlerThread start ");
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
            // Quitting the looper drops any drain tasks that onFrame has already posted. A second
            // call finds codec and decodeThread null and only clears the queue again.
            this.handler.getLooper().quit();
        }
    }

    @Override
    public void start() {
        // Does nothing when configuration failed. Once started, the codec offers input buffers
        // through onInputBufferAvailable, which begins draining the frames already queued.
        if (codec != null) {
            this.codec.start();
        }
    }

    @Override
    public void stop() {
        // stop releases the codec and quits the thread, so a later start() does nothing.
        release();
    }
}
