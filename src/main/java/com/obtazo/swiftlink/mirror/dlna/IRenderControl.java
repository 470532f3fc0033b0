/*
 * Defines the playback contract for one render target, which is also an IDevice. A caller
 * registers a callback, sets or passes an item, then issues transport, seek, volume and readiness
 * calls. getPosition returns nothing, so any position has to arrive through the callback.
 */
package com.obtazo.swiftlink.mirror.dlna;

import android.view.SurfaceHolder;

import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import com.obtazo.swiftlink.mirror.ui.tvplay.RenderCallback;

public interface IRenderControl extends IDevice {
    void setCallback(RenderCallback callback);
    void setItem(MediaNode node);
    void setHolder(SurfaceHolder holder);
    void setNextItem(MediaNode node);
    void play();
    void play(MediaNode node);
    void pause();
    void stop();

    void seek(long position);
    void seek(String position);

    void setMute(boolean flag);
    void setVolume(int volume);
    boolean hasReady();

    Volume getVolume();
    String getProtocolInfo();
    @Override
    String getName();
    void getPosition();
}
