/*
 * Holds one shared frame counter behind a lazily created singleton; setFrameCount ignores negative
 * values, so a count set through it never drops below zero.
 */
package com.obtazo.swiftlink.mirror.tv.util;

import org.apache.log4j.Logger;

public class VideoFrameMonitor {

    private static VideoFrameMonitor instance = null;
    private Logger logger;
    /**
     * Package-private, so code in this package can assign it without the non-negative check in
     * setFrameCount.
     */
    int frameCount = 0;

    private VideoFrameMonitor() {

        logger = Logger.getLogger("VideoFrameMonitor");
    }

    public static VideoFrameMonitor getInstance() {
        if (instance == null) {
            synchronized (VideoFrameMonitor.class) {
                if (instance == null) {
                    instance = new VideoFrameMonitor();
                }
            }
        }
        return instance;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        if (frameCount >= 0) this.frameCount = frameCount;
    }
}
