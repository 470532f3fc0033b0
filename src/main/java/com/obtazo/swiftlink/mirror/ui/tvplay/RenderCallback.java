/*
 * Receives renderer reports: state changes with a result, playback position, known duration and
 * next-item preparation.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

public interface RenderCallback {
	void stateUpdated(RenderState state, ResultState result);

	void positionChanged(long positionMillis);

	void durationAvailable(long durationMillis);

	void nextItemPrepared(String currentUri);
}
