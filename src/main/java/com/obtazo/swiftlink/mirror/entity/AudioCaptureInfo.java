/*
 * Describes a capture setup through AudioRecord parameters, and getDefault gives 16-bit PCM mono
 * at 44100 Hz from the voice recognition source. getBufferSize derives the minimum AudioRecord
 * buffer from format, channel config and rate on its first call and then caches the result.
 */
package com.obtazo.swiftlink.mirror.entity;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioCaptureInfo {


    /**
     * AudioFormat
     *
     * @see android.media.AudioFormat
     */
    private int audioFormat;           // default is ENCODING_PCM_16BIT
    /**
     * AudioSource
     *
     * @see android.media.MediaRecorder.AudioSource
     */
    private int audioSource;
    /**
     * ChannelConfiguration
     *
     * @see android.media.AudioFormat
     */
    private int channelConfig;
    private int sampleRate;
    /**
     * Zero marks the buffer size as not yet computed.
     */
    private int bufferSize = 0;


    public static AudioCaptureInfo getDefault() {
        AudioCaptureInfo audioCaptureInfo = new AudioCaptureInfo();
        audioCaptureInfo.setAudioFormat(AudioFormat.ENCODING_PCM_16BIT);
        audioCaptureInfo.setChannelConfig(AudioFormat.CHANNEL_IN_MONO);
        // At 44100 Hz with mono 16-bit samples, audio arrives at 88200 bytes per second.
        audioCaptureInfo.setSampleRate(44100);
        audioCaptureInfo.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        return audioCaptureInfo;
    }


    public int getBufferSize() {
        // getMinBufferSize returns a negative error code for unsupported parameters, and that code
        // fails this check, so every call retries and returns it again. A positive result is kept
        // even if the setters later change rate, channel config or format, so they must be set
        // before the first call.
        if (bufferSize <= 0){
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                    audioFormat);
        }
        return bufferSize;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getChannelConfig() {
        return channelConfig;
    }


    public int getSampleRate() {
        return sampleRate;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setChannelConfig(int channelConfig) {
        this.channelConfig = channelConfig;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

}
