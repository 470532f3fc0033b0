/*
 * Background thread that polls TargetInfo.getTargetInfoByIp for one address and port until it gets
 * a result, is cancelled, or 10 s have passed. It then hands the result to the callback on this
 * thread, not on the caller's. After a timeout the callback receives null. After cancel() it is
 * not called at all.
 */
package com.obtazo.swiftlink.mirror.remoteControl;

import com.obtazo.swiftlink.mirror.entity.TargetInfo;

public class TargetInfoFetcher extends Thread {
    public interface Callback {
        void onTargetInfo(TargetInfo targetInfo);
    }

    private Callback callback;
    private String ipAddress;
    private int port;
    private boolean running = true;

    private long startTime = 0L;

    public TargetInfoFetcher(String ipAddress, int port, Callback callback) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.callback = callback;
    }

    /**
     * May be called while the thread runs; run() reads the callback only once, when polling ends.
     */
    public void setCallback(Callback targetInfoListener) {
        this.callback = targetInfoListener;
    }

    /**
     * Clearing running skips the callback. The interrupt cuts a pending sleep short, but a query
     * already in progress still finishes.
     */
    public void cancel() {
        this.running = false;
        this.interrupt();
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        TargetInfo targetInfo = null;
        //poll every 500 ms until info arrives, the fetch is cancelled or 10 s have passed
        while (running && targetInfo == null && (System.currentTimeMillis() - startTime) < 10000) {
            try {
                // Each pass sleeps first, so the first query happens about 500 ms after start. An
                // interrupt is swallowed and the loop condition decides whether to go on.
                sleep(500);
            } catch (Exception e) {
            }
            targetInfo = TargetInfo.getTargetInfoByIp(ipAddress, port);
        }
        // A cancelled fetch delivers nothing, even if a result arrived during the last pass.
        if (running) {
            if (callback != null) {
                callback.onTargetInfo(targetInfo);
            }
        }
    }
}
