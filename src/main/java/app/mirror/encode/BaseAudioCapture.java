/*
 * Keeps the audio frame listeners for capture implementations and fans each frame out to them.
 */
package app.mirror.encode;

import com.obtazo.swiftlink.mirror.entity.MirrorAudioFrameData;

import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public abstract class BaseAudioCapture implements AudioCapture {
	protected Logger logger = Logger.getLogger("BaseAudioCapture");
	/**
	 * Copy-on-write, so listeners can change while dispatchFrame iterates; duplicates are stored
	 * once and nulls are ignored.
	 */
	protected final CopyOnWriteArraySet<AudioFrameListener> listeners = new CopyOnWriteArraySet<>();

	protected void dispatchFrame(MirrorAudioFrameData frame) {
		for (AudioFrameListener listener : listeners) {
			listener.onAudioFrame(frame);
		}
	}

	@Override
	public void addListener(AudioFrameListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(AudioFrameListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
}
