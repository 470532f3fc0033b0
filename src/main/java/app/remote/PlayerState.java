/*
 * Playback states a renderer reports through RemoteListener.onStatusChanged.
 */
package app.remote;

public enum PlayerState
{
	STOPPED,
	PAUSE,
	TRANSITIONING,
	PLAYING
}
