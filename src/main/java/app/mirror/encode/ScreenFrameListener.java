/*
 * Callback for captured screen frames through onFrame, and for capture errors through onError.
 */
package app.mirror.encode;

import app.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;

public interface ScreenFrameListener {
    /**
     * 录屏报告采样数据
     *
     * @param md 采集到的帧数据
     */
    void onFrame(MirrorFrameData md);

    void onError(MirrorStatus mirrorError);
}
