/*
 * Process-wide counter that totals bytes sent and received per wall-clock second and keeps recent
 * per-second totals, plus a set of listeners. getInstance creates the one instance lazily; callers
 * feed traffic through addBytes and trigger callbacks with notifyListeners.
 */
package app.network;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SpeedMonitor {

    private static volatile SpeedMonitor instance;

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static SpeedMonitor getInstance() {
        if (instance == null)
            synchronized (SpeedMonitor.class) {
                if (instance == null) {
                    instance = new SpeedMonitor();
                }
            }
        return instance;
    }

    private Logger logger = Logger.getLogger("InternetSpeedMonitor");

    long rxBytes = 0l;
    long txBytes = 0l;
    long lastSecond = 0l;
    ReentrantLock lock = new ReentrantLock();
    /**
     * Keeps the 20 most recently touched seconds; older ones are evicted.
     */
    LruCache history = new LruCache(20);
    DecimalFormat formatter = new DecimalFormat("#.##");

    private SpeedMonitor() {

    }

    public void addBytes(long bytes, boolean isTx) {
        long currentSecond = System.currentTimeMillis() / 1000;
        if (isTx) {
            txBytes += bytes;
        } else {
            rxBytes += bytes;
        }
        // On a new second the counts so far are stored under the previous second and reset; the
        // first call stores its entry under key 0.
        if (lastSecond != currentSecond) {
            long totalBytes = txBytes + rxBytes;
            lock.lock();
            try {
                this.history.put(lastSecond, totalBytes);
            } finally {
                lock.unlock();
            }
            lastSecond = currentSecond;
            txBytes = 0;
            rxBytes = 0;
        }
    }


    /**
     * Copy-on-write lets listeners be added or removed while notifyListeners iterates over a
     * snapshot.
     */
    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public void notifyListeners() {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            ((SpeedListener) i.next()).onSpeedUpdate();
        }
    }

    public void addListener(SpeedListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeListener(SpeedListener listener) {
        if (listener != null)
            listeners.remove(listener);
    }



}
