/*
 * Captures audio from an AudioRecord on a dedicated thread and forwards it either as raw PCM
 * frames through reportFrame or to an AAC encoder, choosing on each read by the receiver's client
 * type and version. init must run first: it picks or builds the AudioRecord and creates the
 * encoder. startCaptureAudio starts recording, the encoder and the read thread. stopCaptureAudio
 * clears the shared isRecording flag, which ends the read loop, then releases the recorder and
 * stops the encoder.
 */
package com.obtazo.swiftlink.mirror.capture;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.MirroringActivity;
import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.entity.AudioCaptureInfo;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.ui.MicrophoneDialog;
import com.obtazo.swiftlink.mirror.util.AppUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * 系统平台实现音频捕获
 */
public class MediaAudioCapture extends BaseAudioCapture {
    private AudioCaptureInfo mAudioCaptureInfo;
    private AACAudioEncoder mAudioEncoder;
    private AudioRecord mAudioRecord;

    /**
     * Shared with RecordThread: set before the thread starts so its loop runs, and cleared by
     * stopCaptureAudio or by a read failure to end it.
     */
    private AtomicBoolean isRecording = new AtomicBoolean(false);

    /**
     * Counts only raw PCM frames; data sent through the encoder does not advance it.
     */
    private int mFrameIndex = 0;
    private long mFirstFrameTime;
    private RecordThread recordThread;

    @Override
    public void init(MediaProjection mediaProjection, AudioRecord audioRecord, AudioCaptureInfo audioCaptureInfo) {
        // A null info falls back to the defaults, which also supply the buffer size used for the
        // encoder and every read.
        if (audioCaptureInfo == null) {
            mAudioCaptureInfo = AudioCaptureInfo.getDefault();
        } else {
            mAudioCaptureInfo = audioCaptureInfo;
        }

        if(audioRecord == null){
            // On Android 10 and later the projection captures playback audio of media and game
            // usages as 44100 Hz mono 16-bit PCM; of the info only the buffer size is used on this
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                AudioPlaybackCaptureConfiguration configuration =
                        new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME).build();

                AudioFormat audioFormat = new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(44100)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build();

                mAudioRecord = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(mAudioCaptureInfo.getBufferSize())
                        .setAudioPlaybackCaptureConfig(configuration)
                        .build();

            } else {

                // Before Android 10 playback capture is unavailable, so the recorder is built from
                // the info's own source, rate, channel and format.
                mAudioRecord = new AudioRecord(mAudioCaptureInfo.getAudioSource(),
                        mAudioCaptureInfo.getSampleRate(),
                        mAudioCaptureInfo.getChannelConfig(),
                        mAudioCaptureInfo.getAudioFormat(),
                        mAudioCaptureInfo.getBufferSize());
            }
        } else {
            // A caller-supplied recorder is used as is.
            mAudioRecord = audioRecord;
        }

        mAudioEncoder = new AACAudioEncoder(this, mAudioCaptureInfo.getBufferSize());
        mAudioEncoder.init();
    }

    @Override
    public void startCaptureAudio() {
        try {
            if (!isRecording.get()) {
                mAudioRecord.startRecording();
                mAudioEncoder.startEncode();
                // A Thread object can run only once, so a new one is made when the previous one
                // has finished.
                if (null == recordThread || !recordThread.isAlive()) {
                    recordThread = new RecordThread();
                }
                // Set before start so the new thread's first check of the loop condition passes.
                isRecording.set(true);
                recordThread.start();
            }
        } catch (Exception e) {
            mLogger.error("startCaptureAudio " + e);

            // The dialog is keyed on the text of the exception thrown when the recorder failed to
            // initialize.
            if (e.toString().contains("startRecording() called on an uninitialized AudioRecord")) {
                MicrophoneDialog.getInstance().startDialog(MirrorApplication.getInstance().getCurrentActivity());
            }

            // On any start failure the mirroring screen, if it is the current activity, is told to
            // retry and that audio capture is off.
            Activity activity = MirrorApplication.getInstance().getCurrentActivity();
            if(activity instanceof MirroringActivity){
                MirroringActivity mirroringActivity = (MirroringActivity) activity;
                mirroringActivity.setNeedToRetry(true);
                mirroringActivity.setIsCaptureAudioFalse();
            }

        }
    }

    @Override
    public void stopCaptureAudio() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        try {
            // Cleared first so the read loop exits after its current read.
            isRecording.set(false);
            if (mAudioRecord != null) {
                // stop throws IllegalStateException when the recorder was never started; it is
                // caught on its own so release still runs.
                try {
                    mAudioRecord.stop();
                } catch (IllegalStateException e) {
                    mLogger.error("stopCaptureAudio " + e);
                }
                mAudioRecord.release();
            }
            mAudioEncoder.stopEncode();
         } catch (Exception e) {
            mLogger.error("stopCaptureAudio " + e);
        }
    }

    private class RecordThread extends Thread {
        @Override
        public void run() {
            try {
                int bufSize = mAudioCaptureInfo.getBufferSize();
                byte[] buf = new byte[bufSize];
                int bufferEnd = 0;

                while (isRecording.get()) {
                    // Reads into the start of buf each time, since bufferEnd stays 0; readSize can
                    // be smaller than bufSize, and zero or negative results are skipped.
                    int readSize = mAudioRecord.read(buf, bufferEnd, bufSize);
                    if (readSize > 0) {
                        ScreenMirrorProto.ClientInfo clientInfo =
                                MirrorManager.getInstance().getTargetInfo().getClientInfo();

                          String version = clientInfo.getVersion();

                        // older receivers get raw PCM, newer TV receivers get AAC
                        if(clientInfo.getType().equals(ScreenMirrorProto.ClientType.TV)){

                            // Raw frames carry a copy of the readSize bytes read, with timestamp -1.
                            if(AppUtil.compareVersion("2.17.0.0",version) >= 0){
                                reportFrame(new MirrorAudioFrameData(
                                        ByteBuffer.wrap(Arrays.copyOf(buf, readSize)),
                                        1,mFrameIndex++, -1, false));
                            }else{
                                // The encoder gets the whole shared buffer plus the valid length
                                // readSize, not a copy.
                                mAudioEncoder.reportPCMPackage(ByteBuffer.wrap(buf), readSize, false);
                            }

                        }else if(clientInfo.getType().equals(ScreenMirrorProto.ClientType.PC)){

                            // PC receivers get raw frames only when compareVersion returns 0 or
                            // more; otherwise nothing is sent for this read.
                            if(AppUtil.compareVersion("6.3.0.0",version) >= 0){
                                reportFrame(new MirrorAudioFrameData(
                                        ByteBuffer.wrap(Arrays.copyOf(buf, readSize)),
                                        1,mFrameIndex++, -1, false));
                            }

                         } else{
                            // Any other client type always goes through the encoder.
                            mAudioEncoder.reportPCMPackage(ByteBuffer.wrap(buf), readSize, false);
                        }

                     }
                }
            } catch (Exception e) {
                // An exception ends the loop; clearing the flag lets a later startCaptureAudio
                // pass its check and start a new thread.
                mLogger.error("RecordThread: " + e);
                isRecording.set(false);
            }
        }
    }
}
