/*
 * A render target that also plays, pauses, stops and seeks media items. It reports progress
 * through a RemoteListener.
 */
package app.cast;

import app.remote.MediaNode;
import app.remote.RemoteListener;

public interface Renderer extends RenderTarget {
    void seekTo(String time);
    void setListener(RemoteListener listener);
    void playItem(MediaNode item);
    boolean isConnected();
    @Override
    String getName();

    void pause();
    void play();
    void stop();
}
