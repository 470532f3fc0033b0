/*
 * Plays PCM buffers from RawDataDispatcher through an AudioTrack and raises the playback speed
 * when a backlog builds up. onAudioData runs on the dispatching thread, measures the incoming rate
 * and queues each buffer. A loop posted to a dedicated playback thread drains the queue, fixes
 * byte order and sample format as needed, and writes to the track with blocking writes. Before
 * each write, a speed is chosen from the queue length relative to the measured rate. Call
 * startPlayback after construction and stopPlayback to tear down; track writes and track releases
 * share the instance lock.
 */
package audio.playback;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.HandlerThread;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;

import app.network.SpeedMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class RawAudioPlayer implements AudioDataListener {

    private static final Logger logger = Logger.getLogger("RawDataPlayer");
    private AudioTrack audioTrack = null;
    private AudioFormatInfo formatInfo = null;
    private HandlerThread playbackThread  = null;
    private Handler playbackHandler = null;
    /**
     * Raw list of byte[] buffers collected while recording; it is written to a cache file and
     * cleared once it holds more than 600 entries.
     */
    private ArrayList frameList = new ArrayList();
    private int minBufferSize = 0;
    private boolean bigEndian = false;
    /**
     * Started and stopped together with playback. The shorter constructors pass a new
     * AudioForwarder, which registers for raw mirror frames as soon as it is built.
     */
    private Startable speedListener = null;
    private Context context;
    private int encoding;
    /**
     * Start of the current ten-buffer timing round; 0 means no round has started yet.
     */
    long lastRoundTime = 0L;
    long frameCount = 0L;
    /**
     * Number of rate samples averaged so far; once there are more than 20, sharp changes notify
     * SpeedMonitor.
     */
    long speedSampleCount = 0L;
    /**
     * Buffers handed from the dispatching thread to the playback thread. A concurrent queue is
     * used because both threads touch it without the instance lock.
     */
    ConcurrentLinkedQueue pendingData = new ConcurrentLinkedQueue();
    volatile boolean playing = false;
    /**
     * Last speed applied to the track. Speed rises in steps and drops straight back to MIN_SPEED.
     */
    float currentSpeed = 1.0F;
    /**
     * Smoothed incoming rate in units of 25 buffers per second, clamped to 0.1..3; a value of 1.0
     * means one buffer every 40 ms.
     */
    float rateEstimate = 1.0F;
    final float MAX_SPEED = 2.0F;
    final float MIN_SPEED = 1.0F;
    boolean recording = false;
    boolean catchingUp = false;

    public RawAudioPlayer(AudioFormatInfo info, AudioTrack at, Context context) {
        // Defaults to 16-bit little-endian PCM.
        this(info, at, context, new AudioForwarder(), AudioFormat.ENCODING_PCM_16BIT, false);
    }

    public RawAudioPlayer(AudioFormatInfo info, AudioTrack at, Context context, int encoding, boolean isBigEndian) {
        this(info, at, context, new AudioForwarder(), encoding, isBigEndian);
    }

    public RawAudioPlayer(AudioFormatInfo info, AudioTrack at, Context context, Startable speedListener, int encoding, boolean isBigEndian) {
        RawDataDispatcher.getInstance().addListener(this);
        this.formatInfo = info;
        audioTrack = at;
        this.context = context;
        this.speedListener = speedListener;
        this.bigEndian = isBigEndian;
        this.encoding = encoding;
        // Any channel count other than 1 is treated as stereo.
        int channel = formatInfo.getChannel() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        minBufferSize = AudioTrack.getMinBufferSize(formatInfo.getSampleRate(),
                channel,
                encoding);
        // The playback loop runs on this thread so that blocking track writes do not hold up the
        // dispatching thread.
        playbackThread = new HandlerThread("Playback");
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
    }

    // Speeds up playback as the backlog of pending buffers grows
    private void adjustPlaybackSpeed() {
        // No change is made until 100 buffers have been counted since playback started, so the
        // rate estimate has some samples first.
        if (audioTrack == null || pendingData == null || frameCount < 100L) {
            return;
        }

        float newSpeed = currentSpeed;
        int size = pendingData.size();

        try {
            // Thresholds scale with rateEstimate. At 1.0, a queue of 0 buffers resets the speed to
            // 1.0 and 1 to 3 keeps the current speed. Larger queues raise the speed to at least
            // 1.1 for 4 to 10, 1.2 for 11 to 20, 1.3 for 21 to 30, 1.5 for 31 to 60, 1.8 for 61 to
            // 120, and 2.0 beyond that.
            if (size <= Math.max(rateEstimate * 3, 1)) {
                // Speed drops only when the backlog is below max(min((int)(rateEstimate*3/2), 3),
                // 1), which is 1 at rateEstimate 1.0. A raised speed is therefore held while the
                // queue shrinks rather than stepping down band by band.
                if (currentSpeed > MIN_SPEED
                        && size < Math.max((Math.min((int)(rateEstimate * 3 / 2), 3)), 1)) {
                    PlaybackParams param = new PlaybackParams();
                    newSpeed = MIN_SPEED;
                    param.setSpeed(newSpeed);
                    audioTrack.setPlaybackParams(param);
                    currentSpeed = newSpeed;
                }
                return;
            }


            if (size <= Math.max(rateEstimate * 10, 3)) {
                // Each band only raises the speed; if the speed is already higher, it stays as it
                // is.
                if (currentSpeed < 1.1F) {
                    PlaybackParams param = new PlaybackParams();
                    newSpeed = 1.1F;
                    param.setSpeed(newSpeed);
                    audioTrack.setPlaybackParams(param);
                    currentSpeed = newSpeed;
                }
                return;
            }

            if (size <= Math.max(rateEstimate * 20, 5)) {
                if (currentSpeed < 1.2F) {
                    PlaybackParams param = new PlaybackParams();
                    newSpeed = 1.2F;
                    param.setSpeed(newSpeed);
                    audioTrack.setPlaybackParams(param);
                    currentSpeed = newSpeed;
                }
                return;
            }

            if (size <= Math.max(rateEstimate * 30, 10)) {
                if (currentSpeed < 1.3F) {
                    PlaybackParams param = new PlaybackParams();
                    newSpeed = 1.3F;
                    param.setSpeed(newSpeed);
                    audioTrack.setPlaybackParams(param);
                    currentSpeed = newSpeed;
                }
                return;
            }

            if (size <= Math.max(rateEstimate * 60, 15)) {
                if (currentSpeed < 1.5F) {
                    PlaybackParams param = new PlaybackParams();
                    newSpeed = 1.5F;
                    param.setSpeed(newSpeed);
                    audioTrack.setPlaybackParams(param);
                    currentSpeed = newSpeed;
                }
                return;
            }

            if (size <= Math.max(rateEstimate * 120, 25)) {
                if (currentSpeed < 1.8F) {
                    PlaybackParams param = new PlaybackParams();
                    newSpeed = 1.8F;
                    param.setSpeed(newSpeed);
                    audioTrack.setPlaybackParams(param);
                    currentSpeed = newSpeed;
                }
                return;
            }

            if (currentSpeed < MAX_SPEED) {
                PlaybackParams param = new PlaybackParams();
                newSpeed = MAX_SPEED;
                param.setSpeed(newSpeed);
                audioTrack.setPlaybackParams(param);
                currentSpeed = newSpeed;
                return;
            }

        } catch (Exception ex) {
            // currentSpeed is assigned only after setPlaybackParams returns, so a failed change is
            // retried on the next call.
            logger.error("CheckAndChangeAudioTrackSpeed mCurrentSpeed = " + currentSpeed + "; Size = " + size + "; Exception = " + ex);
        }
    }

    /**
     * Swaps each byte pair, turning 16-bit big-endian samples into little-endian: {0x12, 0x34}
     * becomes {0x34, 0x12}. An odd length is logged and the same array is returned unchanged.
     */
    public static byte[] toLittleEndian(byte[] buffer) {
        int length = buffer.length;
        if (length % 2 != 0) {
            logger.error("convertBigEndianToLittleEndian error; length = " + buffer.length);
            return buffer;
        }

        byte[] littleEndianBuffer = new byte[buffer.length];

        for (int i = 0; i < buffer.length; i += 2) {
            littleEndianBuffer[i] = buffer[i + 1];
            littleEndianBuffer[i + 1] = buffer[i];
        }

        return littleEndianBuffer;
    }

    /**
     * Reads 32-bit floats in native order, clamps each to [-1, 1] and scales it by 32767 into a
     * 16-bit sample, so the output is half the input length. Trailing bytes too short to form a
     * whole float are ignored. For example, 0.5 gives (short) 16383.5 = 16383, and 1.7 is clamped
     * to 1.0, giving 32767.
     */
    private ByteBuffer floatToPcm16(byte[] data) {
        ByteBuffer src = ByteBuffer.wrap(data);
        src.order(ByteOrder.nativeOrder());

        int floatCount = data.length / 4;
        ByteBuffer dst = ByteBuffer.allocate(floatCount * 2);
        dst.order(ByteOrder.nativeOrder());

        for (int i = 0; i < floatCount; i++) {
            float f = src.getFloat();
            if (f > 1.0f) {
                f = 1.0f;
            } else if (f < -1.0f) {
                f = -1.0f;
            }

            short sample = (short) (f * 32767);
            dst.putShort(sample);
        }

        // Flipping sets position 0 and the limit to the bytes written; the capacity equals that
        // length here.
        dst.flip();
        return dst;
    }

    private ByteBuffer toPlaybackBuffer(byte[] data) {
        // Any encoding other than 16-bit PCM is treated as 32-bit float data.
        if (encoding == AudioFormat.ENCODING_PCM_16BIT){
            return ByteBuffer.wrap(data);
        }

        return floatToPcm16(data);
    }

    @Override
    public void onAudioData(byte[] data) {
        if (pendingData == null) {
            return;
        }

        // startPlayback zeroes lastRoundTime, so the first buffer after it opens a fresh timing
        // round. Before playback, the first round is measured from 0 and fails the 3000 ms check,
        // so it is skipped.
        if (playing && lastRoundTime == 0L) {
            lastRoundTime = System.currentTimeMillis();
            frameCount = 0L;
            speedSampleCount = 0L;
        }

        frameCount++;

        // Every 10 buffers, update the running estimate of the incoming data rate
        if (frameCount % 10L == 0L) {
            long now = System.currentTimeMillis();
            double duration = now - lastRoundTime;
            lastRoundTime = now;
            if (duration > 0.0 && duration < 3000.0) {
                // For example, 10 buffers in 400 ms give 10*1000/400/25 = 1.0, and 10 buffers in
                // 200 ms give 2.0.
                double instantRate = 10d * 1000d / duration / 25d;
                float oldRate = rateEstimate;
                // Running mean over all samples: with an estimate of 1.0 from 4 samples and a new
                // sample of 2.0, the result is (2.0 + 1.0*4)/5 = 1.2.
                double newRate = (instantRate + rateEstimate * speedSampleCount) / (speedSampleCount + 1);
                speedSampleCount++;

                // Compares the round against the estimate before this update; 2.5 against 1.0
                // gives a ratio of 2.5 and notifies listeners.
                if (speedSampleCount > 20L) {
                    double ratio = instantRate / oldRate;
                    if (ratio > 2.0 || ratio < 0.5) {
                        SpeedMonitor.getInstance().notifyListeners();
                    }
                }

                // The clamp to 0.1..3 bounds every threshold in adjustPlaybackSpeed.
                if (newRate < 0.1) {
                    rateEstimate = 0.1f;
                    new StringBuilder().append("(").append(newRate).append(")");
                } else {
                    if (newRate > 3) {
                        rateEstimate = 3.0f;
                        new StringBuilder().append("(").append(newRate).append(")");
                    } else {
                        rateEstimate = (float) newRate;
                    }
                }
            }
        }

        // Buffers are queued even before playback starts; stopPlayback clears the queue.
        pendingData.offer(data);
    }

    public String formatTimestamp() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        return sdf.format(date);
    }

    public void startPlaybackThread() {
        // The loop holds the playback thread until playing turns false, so a second post from
        // another startPlayback call runs only after the current loop returns. An empty queue is
        // checked every 10 ms, and exceptions are swallowed so the loop carries on.
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                while (playing) {
                    try {
                        while (pendingData != null && pendingData.size() > 0) {
                            if (catchingUp && pendingData.size() < 200) {
                                continue;
                            }

                            catchingUp = false;
                            byte[] data = null;
                            // Byte order is swapped before toPlaybackBuffer converts the sample
                            // format.
                            if (isBigEndian(RawAudioPlayer.this)) {
                                data = toLittleEndian((byte[]) pendingData.poll());
                            } else {
                                data = (byte[]) pendingData.poll();
                            }

                            if (data != null && data.length > 0) {
                                // While recording, buffers are collected after the byte-order
                                // swap. The 601st buffer triggers a save, ends recording and
                                // empties the list.
                                if (recording) {
                                    RawAudioPlayer.getFrameList(RawAudioPlayer.this).add(data);
                                    if (RawAudioPlayer.getFrameList(RawAudioPlayer.this).size() > 600) {
                                        recording = false;
                                        saveBufferedAudio();
                                        RawAudioPlayer.getFrameList(RawAudioPlayer.this).clear();
                                    }
                                }

                                // This lock is shared with releaseTrack and stopPlayback, so the
                                // track cannot be released mid-write, and both the flag and the
                                // track are rechecked inside it. Because the write blocks while
                                // the lock is held, stopPlayback waits until the current write
                                // returns.
                                synchronized (RawAudioPlayer.this) {
                                    if (!playing || getAudioTrack(RawAudioPlayer.this) == null) {
                                        break;
                                    }
                                    getAudioTrack(RawAudioPlayer.this).getPlaybackParams().getSpeed();
                                    ByteBuffer buffer = toPlaybackBuffer(data);
                                    // The speed is chosen from the current backlog just before
                                    // each write.
                                    triggerSpeedAdjust(RawAudioPlayer.this);
                                    // capacity is the full byte count for both the wrapped input
                                    // and the converted buffer.
                                    getAudioTrack(RawAudioPlayer.this).write(buffer, buffer.capacity(), AudioTrack.WRITE_BLOCKING);
                                }
                            }
                        }
                        Thread.sleep(10L);
                    } catch (Exception e) {

                    }
                }

            }
        });
    }

    /**
     * Ends the loop and releases the track without stopping it first. Unlike stopPlayback, it
     * leaves the dispatcher registration, queue, speed listener and thread in place.
     */
    public synchronized void releaseTrack() {
        playing = false;
        if (audioTrack != null) {
            try {
                audioTrack.release();
                audioTrack = null;
            } catch (Exception e) {
                logger.debug("mAudioTrack, release error");
            }
        }
    }

    /**
     * Concatenates the collected buffers into audio_<timestamp>.raw in the app's external cache
     * directory; a second save within the same second overwrites that file.
     */
    public void saveBufferedAudio() {
        try {
            if (context != null) {
                String fileName = "audio_" + formatTimestamp() + ".raw";
                formatTimestamp();
                File cacheDir = context.getExternalCacheDir();
                File file = new File(cacheDir, fileName);
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    Iterator<byte[]> it = frameList.iterator();
                    while (it.hasNext()) {
                        byte[] data = it.next();
                        fos.write(data);
                    }
                } finally {
                    // Closed in finally so the file is closed even if a write fails.
                    fos.close();
                }
                logger.debug("\u97f3\u9891\u5b57\u8282\u6d41\u5df2\u4fdd\u5b58\u5230\u7f13\u5b58\u6587\u4ef6\uff1a" + file.getAbsolutePath());
            } else {
                logger.debug("\u97f3\u9891\u5b57\u8282\u6d41\u5df2\u4fdd\u5b58\u5230\u7f13\u5b58\u6587\u4ef6\uff1amContext is null");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startPlayback() {
        // With no track, nothing starts. The counters are reset so rate measurement restarts for
        // this session.
        if (audioTrack != null) {
            playing = true;
            lastRoundTime = 0L;
            frameCount = 0L;
            speedSampleCount = 0L;
            logger.debug("Start to play audio: raw data; State = " + audioTrack.getPlayState() + "; IsBigEndian = " + bigEndian);
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
            if (speedListener != null){
                speedListener.start();
            }
            startPlaybackThread();
        }
    }

    /**
     * Order matters: playing is cleared so the loop exits, the listener is removed so no new
     * buffers arrive, then the queue is cleared, the track stopped and released, and the looper
     * quit. Being synchronized, it waits for any write in progress. A later startPlayback does
     * nothing because the track is null.
     */
    public synchronized void stopPlayback() {
        try {
            playing = false;
            logger.debug("------a, release mRawDataFrom");
            if (speedListener != null){
                speedListener.stop();
            }

            logger.debug("------a, stop RawDataPlayer start ");
            RawDataDispatcher.getInstance().removeListener(this);

            logger.debug("------a, stop mListMirrorFrames start ");
            if (pendingData != null){
                pendingData.clear();
            }

            if (audioTrack != null) {
                logger.debug("------a, stop mAudioTrack start ");
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            logger.debug("------a, stop mPlaybackHandlerThread start ");
            if (playbackThread != null){
                playbackThread.interrupt();
                playbackThread = null;
                playbackHandler.getLooper().quit();
            }

        } catch (Exception ex) {
            logger.error("stop, release error" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Static accessors used by the playback loop's anonymous Runnable.
     */
    private static AudioTrack getAudioTrack(RawAudioPlayer instance) {
        return instance.audioTrack;
    }

    private static boolean isBigEndian(RawAudioPlayer instance) {
       return instance.bigEndian;
    }

    private static ArrayList getFrameList(RawAudioPlayer instance) {
        return instance.frameList;
    }

    private static void triggerSpeedAdjust(RawAudioPlayer instance){
        instance.adjustPlaybackSpeed();
    }
}
