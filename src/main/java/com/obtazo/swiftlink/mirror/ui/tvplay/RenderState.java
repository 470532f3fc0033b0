/*
 * Playback states a renderer reports through onRenderStateChanged.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

public enum RenderState {
    STOPPED,
    PAUSE,
    TRANSITIONING,
    PLAYING
}
