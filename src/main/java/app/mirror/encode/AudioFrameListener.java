/*
 * Callback that receives each audio frame through onAudioFrame.
 */
package app.mirror.encode;

import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;

public interface AudioFrameListener {
    /**
     * 报告音频采样数据
     *
     * @param md 音频帧数据
     */
	void onAudioFrame(MirrorAudioFrameData md);
}
