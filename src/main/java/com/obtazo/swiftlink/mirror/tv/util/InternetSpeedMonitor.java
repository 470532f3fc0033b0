/*
 * Counts network bytes per wall-clock second in one process-wide instance and notifies registered
 * callbacks. recordTraffic adds to the sent or received total under a reentrant lock. When the
 * epoch second changes, it stores the combined total under the previous second in a 20-entry
 * history and resets both counters. notifyListeners calls each SpeedCallback on the caller's
 * thread.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import java.text.DecimalFormat;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class InternetSpeedMonitor {
    private Logger logger = Logger.getLogger("InternetSpeedMonitor");

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * partly constructed object.
     */
    private static volatile InternetSpeedMonitor instance;

    private InternetSpeedMonitor() {
    }

    public static InternetSpeedMonitor getInstance() {
        if (instance == null) {
            synchronized (InternetSpeedMonitor.class) {
                if (instance == null) instance = new InternetSpeedMonitor();
            }
        }
        return instance;
    }

    long receivedBytes = 0;
    long sentBytes = 0;
    long lastSecond = 0;
    ReentrantLock lock = new ReentrantLock();
    LimitedSizeMap<Long, Long> speedHistory = new LimitedSizeMap<Long, Long>(20); // 保留最新的20秒内的记录
    DecimalFormat decimalFormat = new DecimalFormat("#.##");

    public void recordTraffic(long byteCount, boolean sent) {
        long cur = System.currentTimeMillis() / 1000;
        lock.lock();
        try {
        if (sent){
            sentBytes += byteCount;
        }else {
            receivedBytes += byteCount;
        }
        // The bytes of the call that notices a new second are added first, so they count toward
        // the total stored under lastSecond. The very first call stores its total under key 0.
        if (lastSecond != cur) {
            long sum = sentBytes + receivedBytes;
            // The lock is already held, so this acquire raises the hold count to 2 and the inner
            // unlock brings it back to 1.
            lock.lock();
            try {
                speedHistory.put(lastSecond, sum);
            } finally {
                lock.unlock();
            }
            lastSecond = cur;
            receivedBytes = 0;
            sentBytes = 0;
        }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A copy-on-write set lets listeners be added or removed while notifyListeners is iterating,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<SpeedCallback> listeners = new CopyOnWriteArraySet<>();

   
    public void notifyListeners() {
        for (SpeedCallback l : listeners) {
            l.onSpeedUpdate();
        }
    }

    public void addListener(SpeedCallback listener) {
        if (listener == null)
            return;
        listeners.add(listener);
    }

    public void removeListener(SpeedCallback listener) {
        if (listener == null)
            return;
        listeners.remove(listener);
    }
}
