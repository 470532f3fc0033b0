/*
 * Commands for casting one MediaNode: set a renderer and node, then play, pause, seek or stop.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import render.ControllableRenderer;

public interface PlaybackController {

    void start();

    void stop();

    void play();

    void pause();

    void prepare();

    void clear();

    void setRenderer(ControllableRenderer renderer);

    void setNode(MediaNode node);

    void seekTo(int position);
}
