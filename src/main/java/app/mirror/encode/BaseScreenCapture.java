/*
 * Keeps the screen frame listeners for capture implementations and forwards each encoded frame or
 * error status to every registered listener.
 */
package app.mirror.encode;

import app.mirror.MirrorStatus;
import com.obtazo.swiftlink.mirror.entity.MirrorFrameData;

import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

public abstract class BaseScreenCapture implements ScreenCapture {
	protected Logger logger = Logger.getLogger("BaseScreenCapture");
	/**
	 * Copy-on-write, so notifyFrame and notifyError iterate a snapshot even when listeners change
	 * on other threads; nulls are ignored on add and remove.
	 */
	protected final CopyOnWriteArraySet<ScreenFrameListener> listeners = new CopyOnWriteArraySet<>();
	
	public void notifyFrame(MirrorFrameData frame) {
		for (ScreenFrameListener l : listeners) {
			l.onFrame(frame);
		}
	}
	
	public void notifyError(MirrorStatus e) {
		for (ScreenFrameListener l : listeners) {
			l.onError(e);
		}
	}
	
	@Override
	public void addListener(ScreenFrameListener l) {
		if(l != null) {
			listeners.add(l);
		}
	}

	@Override
	public void removeListener(ScreenFrameListener l) {
		if(l != null) {
			listeners.remove(l);
		}
	}
}
