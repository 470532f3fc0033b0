/*
 * A process-wide singleton that passes each audio buffer to every registered AudioDataListener in
 * turn, on the caller's thread. The listener set is copy-on-write, so listeners can be added or
 * removed during a dispatch, and that dispatch sees the set as it was when it began.
 */
package audio.playback;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class RawDataDispatcher {

    private static RawDataDispatcher instance;
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    private RawDataDispatcher() {
    }

    public static RawDataDispatcher getInstance() {
        if (instance == null){
            synchronized (RawDataDispatcher.class){
                if (instance == null){
                    instance = new RawDataDispatcher();
                }
            }
        }
       return instance;
    }

    public void addListener(AudioDataListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void dispatch(byte[] data) {
        Iterator<AudioDataListener> it = listeners.iterator();
        while (it.hasNext()) {
            AudioDataListener listener = it.next();
            // Listeners run synchronously, so a slow listener delays the others and the calling
            // thread.
            listener.onAudioData(data);
        }
    }

    public void removeListener(AudioDataListener listener) {
        if (listener!= null){
            listeners.remove(listener);
        }
    }
}
