/*
 * Contract for audio capture: init supplies the MediaProjection, AudioRecord and capture info,
 * listeners receive the data, and start and stop control capture.
 */
package com.obtazo.swiftlink.mirror.capture;

import android.media.AudioRecord;
import android.media.projection.MediaProjection;

import com.obtazo.swiftlink.mirror.entity.AudioCaptureInfo;

public interface IAudioCapture {

    void init(MediaProjection mediaProjection, AudioRecord audioRecord, AudioCaptureInfo audioCaptureInfo);

    void registerOnAudioDataListener(OnAudioCaptureListener onAudioCaptureListener);

    void unregisterOnAudioDataListener(OnAudioCaptureListener onAudioCaptureListener);

    void startCaptureAudio();

    void stopCaptureAudio();
}
