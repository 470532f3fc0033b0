/*
 * Callback contract for receiving audio frames and capture errors from audio capture.
 */
package com.obtazo.swiftlink.mirror.capture;

import com.obtazo.swiftlink.mirror.core.MirrorError;
import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;

public interface OnAudioCaptureListener {
    void onAudioError(MirrorError error);
    void onAudioFrameAvailable(MirrorAudioFrameData frameData);
}
