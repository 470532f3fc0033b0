/*
 * Captures device audio and sends it on as raw PCM frames or as input to an AAC encoder. start
 * takes a supplied AudioRecord or builds one, and it builds and prepares the encoder.
 * startRecording then starts the record and the encoder and launches a reader thread. stop clears
 * the shared recording flag, which ends the reader loop, and then releases the record and the
 * encoder. The AtomicBoolean recording is the only state shared between the caller's thread and
 * the reader thread.
 */
package app.mirror.encode;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresApi;

import app.popup.PermissionDialog;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.entity.AudioCaptureInfo;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.util.AppUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.EventBus;

@RequiresApi(api = Build.VERSION_CODES.M)
public class AudioCapture2 extends BaseAudioCapture {
    private AudioRecord audioRecord;
    private AtomicBoolean recording = new AtomicBoolean(false);
    private AudioReadThread readThread;
    private AudioCaptureInfo captureInfo;
    private AacAudioEncoder aacEncoder;
    private int frameIndex = 0;

    @Override
    public void start(MediaProjection mediaProjection, AudioRecord audioRecord, AudioCaptureInfo audioCaptureInfo) {
        if (audioCaptureInfo == null) {
            // A null info falls back to the defaults, so the later captureInfo reads never see
            // null.
            audioCaptureInfo = AudioCaptureInfo.getDefault();
        }
        this.captureInfo = audioCaptureInfo;
        this.audioRecord = audioRecord;
        // android 10 录制系统声音
        if (audioRecord == null) {
            // From Android 10, playback capture of media and game audio is used. It always uses
            // 16-bit mono at 44100 Hz, whatever captureInfo holds, and only the buffer size comes
            // from captureInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AudioPlaybackCaptureConfiguration mAudioPlaybackCaptureConfiguration =
                        new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .build();
                AudioFormat audioFormat =
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(44100)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build();
                this.audioRecord =
                        new AudioRecord.Builder()
                                .setAudioFormat(audioFormat)
                                .setBufferSizeInBytes(captureInfo.getBufferSize())
                                .setAudioPlaybackCaptureConfig(mAudioPlaybackCaptureConfiguration)
                                .build();
            } else {
                // Before Android 10, every record setting comes from captureInfo.
                this.audioRecord =
                        new AudioRecord(
                                captureInfo.getAudioSource(),
                                captureInfo.getSampleRate(),
                                captureInfo.getChannelConfig(),
                                captureInfo.getAudioFormat(),
                                captureInfo.getBufferSize());
            }
        }
        // The encoder is created and started here, but recording itself begins only in startRecording.
        aacEncoder = new AacAudioEncoder(this, captureInfo.getBufferSize());
        aacEncoder.prepare();


    }


    @Override
    public void startRecording() {
        try {
            if (!recording.get()) {
                audioRecord.startRecording();
                aacEncoder.startEncoder();
                // A Thread can be started only once, so any thread that is not in state NEW is
                // replaced with a fresh one.
                if (readThread == null || readThread.getState() != Thread.State.NEW) {
                    readThread = new AudioReadThread();
                }
                // The flag is set before start because run checks it first; if the flag were still
                // false, the loop would exit at once.
                recording.set(true);
                readThread.start();
            }
        } catch (Exception e) {
            logger.error("startCaptureAudio " + e);

            // The failure is recognised only by this text in the exception. When it matches, the
            // permission dialog is shown over the current activity.
            if (e.toString().contains("startRecording() called on an uninitialized AudioRecord")) {
                PermissionDialog.getInstance().show(MirrorApplication.getInstance().getCurrentActivity());
            }
            // If the mirroring screen is in front, it is told to mark a pending audio start and to
            // reset audio to disabled, for any startup failure.
            Activity currentActivity = MirrorApplication.getInstance().getCurrentActivity();
            if (currentActivity instanceof MirroringActivity) {
                MirroringActivity mirroringActivity = (MirroringActivity) currentActivity;
                mirroringActivity.setPendingAudioStart(true);
                mirroringActivity.resetAudioToDisable();
            }

        }
    }

    @Override
    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        try {
            // Clearing the flag first makes the reader loop stop after its current read returns.
            recording.set(false);
            if (audioRecord != null) {
                // stop is called only on an initialized record, but release is called in every
                // case.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }

            aacEncoder.stopAndClear();

        } catch (Exception e) {
            logger.error("stopCaptureAudio " + e);
        }
    }

    private class AudioReadThread extends Thread {

        @Override
        public void run() {
            try {
                // 读取音频
                int bufferSize = captureInfo.getBufferSize();
                // One buffer is reused for every read, so any data that outlives a read must be
                // copied out.
                byte[] buf = new byte[bufferSize];
                while (recording.get()) {
                    int readCount = audioRecord.read(buf, 0, bufferSize);
                    // Zero or a negative error code from read is skipped, and the loop just reads
                    // again.
                    if (readCount > 0) {
                        // 按客户端类型和版本决定直接发送PCM还是交给编码器
                        ScreenMirrorProto.ClientInfo clientInfo = MirrorController.getInstance().getTargetInfo().getClientInfo();
                        String version = clientInfo.getVersion();
                        if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.TV) || clientInfo.getType().equals(ScreenMirrorProto.ClientType.Android)) {
                            // For TV and Android clients, raw PCM is sent when compareVersion
                            // returns zero or more for this threshold; otherwise the PCM goes to
                            // the AAC encoder.
                            if (AppUtil.compareVersion("2.17.0.0", version) >= 0) {
                                // Arrays.copyOf trims the frame to readCount bytes and detaches it
                                // from buf, which the next read overwrites. frameIndex counts only
                                // these raw frames.
                                dispatchFrame(new MirrorAudioFrameData(ByteBuffer.wrap(Arrays.copyOf(buf, readCount)), 1, frameIndex++, -1, false));
                            } else {
                                // The whole buffer is wrapped, and readCount tells the encoder how
                                // many bytes are valid.
                                aacEncoder.reportPcm(ByteBuffer.wrap(buf), readCount, false);
                            }
                        } else if (clientInfo.getType().equals(ScreenMirrorProto.ClientType.PC)) {
                            // For PC clients, a negative comparison result sends nothing at all,
                            // neither raw nor encoded.
                            if (AppUtil.compareVersion("6.3.0.0", version) >= 0) {
                                dispatchFrame(new MirrorAudioFrameData(ByteBuffer.wrap(Arrays.copyOf(buf, readCount)), 1, frameIndex++, -1, false));
                            }

                        } else {
                            // Every other client type always goes through the AAC encoder.
                            aacEncoder.reportPcm(ByteBuffer.wrap(buf), readCount, false);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("RecordThread: " + e);
                // Any exception ends the loop and clears the flag, so a later startRecording can
                // begin again with a new thread.
                recording.set(false);
            }
        }
    }
}
