/*
 * Adds playback control and a RenderListener hook to a RenderTarget, so callers can drive a
 * renderer found by id.
 */
package render;

import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderListener;

public interface ControllableRenderer extends RenderTarget {
    void stop();
    void seekToTime(String seekTime);
    void loadAndPlay(MediaNode item);
    @Override
    String getName();
    void play();
    boolean isAvailable();
    void pause();
    void setListener(RenderListener listener);
}
