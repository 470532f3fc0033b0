/*
 * Callbacks a renderer uses to report status, duration and playback position.
 */
package app.remote;

public interface RemoteListener {
	void onStatusChanged(PlayerState playerState, PlayResult playResult);
	void onDurationChanged(long duration);
	void onTick(long tick);
}
