/*
 * Callback contract for receiving captured screen frames and capture errors.
 */
package com.obtazo.swiftlink.mirror.capture;

import com.obtazo.swiftlink.mirror.core.MirrorError;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;

public interface OnScreenCaptureListener {
    void onError(MirrorError error);
    void onFrameAvailable(MirrorFrameData frameData);
}
