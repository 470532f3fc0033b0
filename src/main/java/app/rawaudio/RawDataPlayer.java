/*
 * Receives raw audio frames from the dispatcher singleton, queues them, and plays them on a
 * supplied AudioTrack from a dedicated handler thread. The constructor registers with the
 * dispatcher and starts that thread. startPlayback starts the track and the source and posts the
 * writer loop; stopPlayback unregisters, clears the queue, releases the track and quits the
 * looper. consume runs on the caller's thread, samples the arrival rate into measuredRate, then
 * enqueues. The writer loop drains the queue and, before each blocking write, lets
 * adjustPlaybackSpeed raise the track speed as the backlog grows relative to measuredRate.
 */
package app.rawaudio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.RequiresApi;

import com.obtazo.swiftlink.mirror.entity.AudioFormatInfo;
import com.obtazo.swiftlink.mirror.tv.util.InternetSpeedMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class RawDataPlayer implements ByteConsumer {
    private static final Logger log = Logger.getLogger("RawDataPlayer");
    private Context context;
    private android.media.AudioTrack track = null;
    private AudioFormatInfo format = null;

    private HandlerThread playbackThread = null;
    private Handler handler = null;

    /**
     * Frames copied here while recording is set; only the writer loop touches it, and it is
     * flushed to a file once it holds more than 600 frames.
     */
    private ArrayList<byte[]> savedFrames = new ArrayList<>();

    private int minBufferSize = 0;
    private boolean bigEndian = false;
    /**
     * Started by startPlayback and stopped by stopPlayback; the two shorter constructors supply an
     * AudioPassthrough.
     */
    private Startable source = null;
    /**
     * Wall-clock millis of the last rate sample; zero means no baseline yet, and consume sets one
     * on the first frame after startPlayback.
     */
    long lastFrameTime = 0;
    long frameCount = 0;
    long speedSampleCount = 0; // 已采样的 speed 样本数
    /**
     * Lock-free hand-off between consume (producer) and the writer loop (consumer); its size is
     * the backlog that adjustPlaybackSpeed reacts to.
     */
    ConcurrentLinkedQueue<byte[]> pendingFrames = new ConcurrentLinkedQueue<>();
    /**
     * Volatile because other threads clear it to end the writer loop.
     */
    volatile boolean playing = false;
    /**
     * Speed last applied to the track, compared against so setPlaybackParams is only called when
     * the band changes.
     */
    float playbackSpeed = 1.0f;
    /**
     * Running mean of per-sample arrival rates, clamped to [0.1, 3.0]; starts at 1.0.
     */
    float measuredRate = 1.0f;
    boolean recording = false;
    boolean buffering = false;


    public RawDataPlayer(AudioFormatInfo format, AudioTrack track, Context context) {
        this(format, track, context, new AudioPassthrough(), AudioFormat.ENCODING_PCM_16BIT, false);
    }

    public RawDataPlayer(AudioFormatInfo format, AudioTrack track, Context context, int encoding, boolean bigEndian) {
        this(format, track, context, new AudioPassthrough(), encoding, bigEndian);
    }

    public RawDataPlayer(AudioFormatInfo format, AudioTrack track, Context context, Startable source, int bytesPerSample, boolean bigEndian) {
        // Registering here means frames are queued from construction on, before startPlayback;
        // only stopPlayback unregisters.
        RawDataDispatcher.getInstance().addListener(this);

        this.format = format;
        this.track = track;
        this.context = context;
        this.source = source;
        this.bigEndian = bigEndian;

        minBufferSize = AudioTrack.getMinBufferSize(format.getSampleRate(),
                format.getChannel() == 1 ?
                        AudioFormat.CHANNEL_OUT_MONO :
                        AudioFormat.CHANNEL_OUT_STEREO, bytesPerSample);

        // One Runnable posted by startWriter occupies this looper until playing turns false, so
        // every track write happens on this thread.
        playbackThread = new HandlerThread("Playback");
        playbackThread.start();

        handler = new Handler(playbackThread.getLooper());
    }

    /**
     * PlaybackParams needs API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void adjustPlaybackSpeed() {

        if (track == null) {
            return;
        }

        ConcurrentLinkedQueue<byte[]> queue = pendingFrames;
        if (queue == null) {
            return;
        }

        // 至少收到 100 帧后才开始调整
        if (frameCount < 100) {
            return;
        }

        // Bands scale with measuredRate, with Math.max floors for low rates. At measuredRate 1.0,
        // a backlog of 4 selects 1.1 and a backlog of 25 selects 1.3.
        int size = queue.size();
        try {
            float frameNumInAPeriod = measuredRate;

            if (size <= Math.max(frameNumInAPeriod * 3, 1)) {
                // Speed drops back to 1.0 only in this band and only below a smaller bound. At
                // measuredRate 1.0, (int)1.5 = 1, so the reset happens only when the queue is
                // empty; backlogs of 1 to 3 keep the current speed.
                if (playbackSpeed > 1.0f && size < Math.max(Math.min((int)(frameNumInAPeriod * 3 / 2), 3), 1)) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(1.0f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 1.0f;
                }

            } else if (size <= Math.max(frameNumInAPeriod * 10, 3)) {
                // Higher bands only raise the speed, so a speed of 1.5 stays in force here until
                // the queue nearly drains.
                if (playbackSpeed < 1.1f) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(1.1f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 1.1f;
                }
            } else if (size <= Math.max(frameNumInAPeriod * 20, 5)) {
                if (playbackSpeed < 1.2f) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(1.2f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 1.2f;
                }
            } else if (size <= Math.max(frameNumInAPeriod * 30, 10)) {
                if (playbackSpeed < 1.3f) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(1.3f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 1.3f;
                }
            } else if (size <= Math.max(frameNumInAPeriod * 60, 15)) {
                if (playbackSpeed < 1.5f) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(1.5f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 1.5f;
                }
            } else if (size <= Math.max(frameNumInAPeriod * 120, 25)) {
                if (playbackSpeed < 1.8f) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(1.8f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 1.8f;
                }
            } else {
                if (playbackSpeed < 2.0f) {
                    PlaybackParams params = new PlaybackParams();
                    params.setSpeed(2.0f);
                    track.setPlaybackParams(params);
                    playbackSpeed = 2.0f;
                }
            }
        } catch (Exception ex) {
            log.error("CheckAndChangeAudioTrackSpeed mCurrentSpeed = " + playbackSpeed + "; Size = " + size + "; Exception = " + ex);
        }
    }

    /**
     * Swaps each byte pair, converting 16-bit samples between byte orders into a new array; {0x01,
     * 0x02} becomes {0x02, 0x01}. Input of odd length is logged and returned as is.
     */
    public static byte[] swapEndian(byte[] audioBytes) {
        if (audioBytes.length % 2 != 0) {
            log.error("convertBigEndianToLittleEndian error; length = " + audioBytes.length);
            return audioBytes;
        }

        byte[] littleEndianBytes = new byte[audioBytes.length];
        for (int i = 0; i < audioBytes.length; i += 2) {
            littleEndianBytes[i] = audioBytes[i + 1]; // 交换高低字节
            littleEndianBytes[i + 1] = audioBytes[i];
        }
        return littleEndianBytes;
    }

    @Override
    public void consume(byte[] data) {
        if (pendingFrames == null) {
            return;
        }
        // 第一次收到数据，记录时间基准
        if (playing && lastFrameTime == 0) {
            lastFrameTime = System.currentTimeMillis();
            frameCount = 0;
            speedSampleCount = 0;
        }

        frameCount++;
        // 每 10 帧测一次速
        if (frameCount % 10 == 0) {
            // Each sample covers the interval of the last ten frames.
            long now = System.currentTimeMillis();
            double time = (double)(now - lastFrameTime);
            lastFrameTime = now;

            // Intervals of 3000 ms or more are dropped, including the first one measured from a
            // zero baseline.
            if (time > 0 && time < 3000) { // 过滤异常值

                // Ten frames in 400 ms give (10000 / 400) / 25 = 1.0; in 200 ms they give 2.0.
                double rate = (10.0 * 1000.0 / time) / 25;
                // 按已采样数做累计平均

                double newSpeed = (rate + speedSampleCount * measuredRate) / (speedSampleCount + 1);
                speedSampleCount++;
                // 前 20 个样本不触发网络监控
                if (speedSampleCount > 20) {
                    // Compares the raw sample with the mean before it is updated; a mean of 1.0
                    // and a sample of 2.5 give ratio 2.5, which notifies the monitor.
                    double ratio = rate / measuredRate;
                    if (ratio > 2.0 || ratio < 0.5) {
                        InternetSpeedMonitor.getInstance().notifyListeners();
                    }
                }

                // 限制 measuredRate 在 [0.1, 3.0] 范围内
                if (newSpeed < 0.1) {
                    measuredRate = 0.1f;
                } else if (newSpeed > 3.0) {
                    measuredRate = 3.0f;
                } else {
                    measuredRate = (float)newSpeed;
                }
            }
        }

        // Queued whether or not playback has started; ConcurrentLinkedQueue has no capacity limit.
        pendingFrames.offer(data);
    }

    /**
     * Formats the current time with the default locale, for use in recording file names.
     */
    public String timestamp() {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());

        return sdf.format(now);
    }

    /**
     * The lock makes release wait for any write in progress in the writer loop. If release throws,
     * track stays non-null.
     */
    public synchronized void releaseTrack() {
        playing = false;
        if (track != null) {
            try {
                track.release();
                track = null;
            }catch (Exception ex) {
                log.debug("mAudioTrack, release error");
            }
        }
    }

    /**
     * Writes savedFrames back to back into a raw file in the external cache dir; IOException is
     * printed and not rethrown. It runs on the writer thread.
     */
    public void saveRecording() {
        try {
            if (context != null) {
                String name = "audio_" + timestamp() + ".raw";
                timestamp();
                File audioDir = context.getExternalCacheDir();
                File audioFile = new File(audioDir, name);
                FileOutputStream fos = new FileOutputStream(audioFile);
                try {
                    for (byte[] data : savedFrames) {
                        fos.write(data);
                    }
                } finally {
                    fos.close();
                }
                log.debug("音频字节流已保存到缓存文件：" + audioFile.getAbsolutePath());
            } else {
                log.debug("音频字节流已保存到缓存文件：mContext is null");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once the track is null. A repeat call posts another writer loop, which the
     * looper runs only after the current one returns.
     */
    public void startPlayback() {
        if (track != null) {
            playing = true;
            lastFrameTime = 0;
            frameCount = 0;
            speedSampleCount = 0;
            log.debug("Start to play audio: raw data; State = " + track.getPlayState() + "; IsBigEndian = " + bigEndian);
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                track.play();
            }
            if (source != null) {
                source.start();
            }
            startWriter();
        }
    }

    /**
     * Clearing playing first ends the writer loop, and unregistering before clearing stops new
     * frames from refilling the queue. The lock keeps stop and release from overlapping a write.
     */
    public synchronized void stopPlayback() {
        try {
            playing = false;
            log.debug("------a, release mRawDataFrom");
            if (source != null) {
                source.stop();
            }

            log.debug("------a, stop RawDataPlayer start ");
            RawDataDispatcher.getInstance().removeListener(this);
            log.debug("------a, stop mListMirrorFrames start ");
            if (pendingFrames != null) {
                pendingFrames.clear();
            }
            if (track != null) {
                log.debug("------a, stop mAudioTrack start ");
                track.stop();
                track.release();
                track = null;
            }
            log.debug("------a, stop mPlaybackHandlerThread start ");
            if (playbackThread != null) {
                // Interrupting wakes the writer's Thread.sleep; the exception is swallowed and the
                // loop rechecks playing. Quitting the looper lets the thread end after the current
                // Runnable returns.
                playbackThread.interrupt();
                playbackThread = null;
                handler.getLooper().quit();
            }
        } catch (Exception ex) {
            log.error("stop, release error" + ex);
            ex.printStackTrace();
        }
    }

    public void startWriter() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Sleeps 10 ms between drain passes; all exceptions are swallowed so a failed
                // write does not end playback.
                while (playing) {
                    try {
                        while (pendingFrames != null && pendingFrames.size() > 0) {
                            // 缓冲中且队列不足 200 帧时继续等待
                            if (buffering && pendingFrames.size() < 200) {
                                continue;
                            }
                            buffering = false;

                            byte[] sample;
                            if (bigEndian) {
                                sample = swapEndian(pendingFrames.poll());
                            } else {
                                sample = pendingFrames.poll();
                            }

                            if (sample == null || sample.length <= 0) {
                                continue;
                            }

                            if (recording) {
                                savedFrames.add(sample);
                                // The 601st frame ends recording, and the file is written on this
                                // thread.
                                if (savedFrames.size() > 600) {
                                    recording = false;
                                    saveRecording();
                                    savedFrames.clear();
                                }
                            }

                            // Rechecks under the lock because stopPlayback or releaseTrack may
                            // have released the track since the loop condition was read.
                            synchronized (RawDataPlayer.this) {
                                if (!playing || track == null) {
                                    break;
                                }
                                track.getPlaybackParams().getSpeed();
                                ByteBuffer buffer = ByteBuffer.wrap(sample);
                                int sampleSize = sample.length;
                                // Speed is reassessed before every write, using the backlog left
                                // after this poll.
                                adjustPlaybackSpeed();
                                // WRITE_BLOCKING holds this thread, and the lock, until the track
                                // accepts every byte, which paces the loop to playback.
                                track.write(buffer, sampleSize, AudioTrack.WRITE_BLOCKING);
                            }
                        }
                        Thread.sleep(10);
                    } catch (Exception ignore) {
                    }
                }
            }
        });
    }

}
