/*
 * Commands for a view that casts one MediaNode to a Renderer: setup, seeking, start, stop and
 * playback.
 */
package app.remote;

import app.cast.Renderer;

public interface RemoteController {

	void setNode(MediaNode node);
	void setRenderer(Renderer renderer);
	void prepare();
	void seekTo(int progress);

	void start();
	void stop();
	void clear();
	void pause();
	void play();
}
