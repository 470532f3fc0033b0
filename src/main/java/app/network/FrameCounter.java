/*
 * Holds one process-wide frame count, created lazily through double-checked locking on a volatile
 * field. The count starts at 0, and setFrameCount ignores negative values, so the setter can never
 * push it below zero.
 */
package app.network;

import org.apache.log4j.Logger;

public class FrameCounter {
    private  Logger logger;
    private static volatile FrameCounter instance;
    int frameCount;

    private FrameCounter() {
        this.logger = Logger.getLogger("VideoFrameMonitor");
        this.frameCount = 0;
    }

    public static FrameCounter getInstance() {
        if (instance == null) {
            synchronized(FrameCounter.class) {
                if (instance == null) {
                    instance = new FrameCounter();
                }
            }
        }

        return instance;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public void setFrameCount(int frameCount) {
        if (frameCount >= 0) {
            this.frameCount = frameCount;
        }

    }
}
