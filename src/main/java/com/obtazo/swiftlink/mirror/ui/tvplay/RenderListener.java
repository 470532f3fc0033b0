/*
 * Callbacks a renderer uses to report state, elapsed time and seeks.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

public interface RenderListener {
    void onRenderStateChanged(RenderState state, ResultState resultState);

    void onTimeUpdate(long time);

    void onSeek(long position);

}
