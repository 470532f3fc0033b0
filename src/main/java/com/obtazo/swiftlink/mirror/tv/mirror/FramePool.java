/*
 * Reassembles mirror frames that arrive split into numbered packages and hands each finished
 * frame, in ascending frame index, to the owning MirrorService's listeners. Packages are grouped
 * by frame index in a sorted map of FrameBuffer objects. A frame leaves only when it is the lowest
 * pending index and all of its packages are in. prepare resets and stops the pool and start lets
 * it dispatch; until start only Config data is kept, so cached Config frames sit at the head once
 * dispatch begins. Every state change happens while holding the pool's own lock.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import stream.MirrorFrame;

class FramePool {
    private Logger log = Logger.getLogger("MirrorFramePool");
    private int nextIndex = 0;
    private int lastIndex = -1;
    private TreeMap<Integer, FrameBuffer> frames = new TreeMap<>();
    /**
     * In non-live mode, a gap of more than two indices clears the pool and restarts from the new
     * frame; live mode never does this.
     */
    private boolean liveMode = true;
    private MirrorService service;
    /**
     * False after prepare; while false, putFrameData caches only Config data and dispatches
     * nothing.
     */
    private boolean running = false;

    FramePool(MirrorService service) {
        this.service = service;
    }

    /**
     * Call before start for each session: it discards every buffered frame, including cached
     * Config data, and sets the dispatch counter back to zero.
     */
    void prepare(boolean liveMode) {
        synchronized (this) {
            log.info("prepare frame pool");
            this.liveMode = liveMode;
            nextIndex = 0;
            lastIndex = -1;
            frames.clear();
            running = false;
        }
    }

    void putFrameData(ScreenMirrorProto.FrameDataEntity frame) {
        synchronized (this) {
            try {
                int frameIndex = frame.getFrameIndex();
                if (running) {
                    // Example: with nextIndex 5, a non-live frame 8 gives 8 - 5 = 3, so everything
                    // buffered is discarded and 8 becomes the new base; frame 7 gives 2 and is
                    // kept.
                    boolean maybeSomethingWrong = (!liveMode) && (frameIndex - nextIndex > 2);
                    if (maybeSomethingWrong ) {
                        // Clear all data, take the new frame as the base frame.
                        frames.clear();
                        nextIndex = frameIndex;
                    }
                    FrameBuffer buff = frames.get(frameIndex);
                    if (buff != null) {
                        buff.addPackage(frame);
                    } else {
                        buff = new FrameBuffer(frame);
                        frames.put(frameIndex, buff);
                    }
                    // TreeMap keeps keys sorted, so this is the lowest pending index. Only that
                    // frame may be dispatched, so a complete later frame waits behind an
                    // incomplete earlier one, until the incoming index is more than two past it
                    // and it is dropped as lost. Complete frames at the head leave in order.
                    while (!frames.isEmpty()) {
                        int firstKey  = frames.keySet().iterator().next();
                        FrameBuffer firstBuff = frames.get(firstKey);
                        if (firstBuff.isComplete()) {
                            // The fourth argument is the frame's own index, while nextIndex starts
                            // at zero or at the rebased index and rises by one per dispatched
                            // frame, so it diverges from firstKey once frames are dropped.
                            MirrorFrame mf = new MirrorFrame(firstBuff.getPayload(), firstBuff.getType(), nextIndex, firstKey, firstBuff.getTimestamp());
                            this.service.dispatchDataToMirrorInfoListeners(mf);
                            frames.remove(firstKey);
                            nextIndex++;
                        } else if (frameIndex - firstKey > 2) {
                            frames.remove(firstKey);
                        } else {
                            log.info("Other...");
                            break;
                        }
                    }
                } else {
                    // Before start, packages of any other type are discarded without a log line.
                    if (frame.getDataType() == ScreenMirrorProto.FrameDataType.Config) {
                        log.warn("*----------Mirror frame pool is not running, cache " + frame.getDataType() + " firstly");
                        FrameBuffer buff = frames.get(frameIndex);
                        if (buff != null) {
                            buff.addPackage(frame);
                        } else {
                            buff = new FrameBuffer(frame);
                            frames.put(frameIndex, buff);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("putFrameData Exception:" + e.toString());
            }
        }
    }

    void start() {
        log.info("start");
        synchronized (this) {
            running = true;
        }
    }

    /**
     * Collects the packages of one frame index; a single-package frame is complete at
     * construction, while a split frame holds its parts in a map until all arrive and their
     * lengths add up.
     */
    private class FrameBuffer {
        private HashMap<Integer, byte[]> packages;
        LinkedHashSet<Integer> indexSet = new LinkedHashSet<>();

        private ScreenMirrorProto.FrameDataType type;
        private int packageCount;
        private byte[] payload;
        private int totalLength;
        private long timestamp;
        private int lastPackageIndex;

        FrameBuffer(ScreenMirrorProto.FrameDataEntity frame) {
            this.type = frame.getDataType();
            this.packageCount = frame.getPackageTotal();
            this.timestamp = frame.getPresentationTime();
            this.lastPackageIndex = frame.getPackageIndex();

            // For one package, packages stays null, which is what makes isComplete true straight
            // away.
            if (packageCount == 1) {
                payload = frame.getData().toByteArray();
            } else {
                totalLength = frame.getTotalLength();
                packages = new HashMap<>();
                int packageIndex = frame.getPackageIndex();
                // An out-of-range first package is not stored, though the buffer still exists and
                // waits for the others.
                if (packageIndex >= 0 && packageIndex < packageCount) {
                    packages.put(packageIndex, frame.getData().toByteArray());
                }
            }
        }

        void addPackage(ScreenMirrorProto.FrameDataEntity frame) {
            int packageIndex = frame.getPackageIndex();
            if (packageIndex < 0 || packageIndex >= packageCount) {
                log.warn("Drop package with index " + packageIndex + " of " + packageCount);
                return;
            }
            // A repeated package index is ignored, so the first copy wins; on a single-package
            // buffer packages is null and nothing is added.
            if (packages != null && !packages.containsKey(packageIndex)) {
                packages.put(packageIndex, frame.getData().toByteArray());
                if (packageIndex > lastPackageIndex) {
                    lastPackageIndex = packageIndex;
                }
                if (packages.size() == packageCount) {
                    long receivedLength = 0;
                    for (byte[] b : packages.values()) {
                        receivedLength += b.length;
                    }
                    // On a mismatch payload stays null, so the frame never completes and is
                    // removed as lost once a frame more than two indices ahead arrives.
                    if (totalLength < 0 || receivedLength != totalLength) {
                        log.warn("Frame length " + totalLength + " does not match received length " + receivedLength);
                        return;
                    }
                    byte[] data = new byte[totalLength];
                    int offset = 0;
                    // Every index from 0 to packageCount - 1 is present here, since only in-range
                    // indices are stored and the map holds packageCount of them. Example: parts of
                    // 1000, 1000 and 500 bytes with totalLength 2500 land at offsets 0, 1000 and
                    // 2000.
                    for (int i = 0; i < this.packageCount; i++) {
                        byte[] b = packages.get(i);
                        System.arraycopy(b, 0, data, offset, b.length);
                        offset = offset + b.length;
                    }
                    payload = data;
                }
            }
        }

        byte[] getPayload() {
            return payload;
        }

        ScreenMirrorProto.FrameDataType getType() {
            return type;
        }

        long getTimestamp() {
            return timestamp;
        }

        /**
         * Both size and payload are checked because a full set whose lengths disagreed leaves
         * payload null.
         */
        boolean isComplete() {
            return (packages == null) || (packages.size() == packageCount && payload != null);
        }
    }
}
