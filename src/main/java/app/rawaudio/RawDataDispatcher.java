package app.rawaudio;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide fan-out of raw frames to every registered ByteConsumer.
 */
public class RawDataDispatcher {

    private static RawDataDispatcher instance = null;

    // The listener list is thread safe.
    private final CopyOnWriteArraySet<ByteConsumer> listeners = new CopyOnWriteArraySet<>();

    private RawDataDispatcher() {

    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static RawDataDispatcher getInstance() {
        if (instance == null) {
            synchronized (RawDataDispatcher.class) {
                if (instance == null) {
                    instance = new RawDataDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Add a listener for raw bytes
     *
     * @param listener A new listener.
     */
    public void addListener(ByteConsumer listener) {
        // Keeps nulls out; the set already ignores duplicates.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Dispatch a raw frame to all listeners.
     *
     * @param frame The new frame.
     */
    public void dispatchFrame(byte[] frame) {
        // Iterates a snapshot, so changes during a dispatch take effect on the next frame. consume
        // runs on the caller's thread, and all listeners get the same array.
        for (ByteConsumer listener : listeners) {
            listener.consume(frame);
        }
    }

    /**
     * Remove an existing listener.
     *
     * @param listener An existing listener.
     */
    public void removeListener(ByteConsumer listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
}
