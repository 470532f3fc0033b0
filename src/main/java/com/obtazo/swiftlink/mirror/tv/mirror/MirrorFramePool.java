/*
 * Rebuilds video frames that arrive split into packages and hands each finished frame, in
 * ascending frame-index order, to MirrorService.dispatchFrameToInfoListeners. Frames wait in a
 * TreeMap keyed by index. Before start(), nothing is kept until a Config package arrives. After
 * start(), every incoming package triggers a drain from the lowest index: complete frames are
 * sent, stale incomplete ones are dropped. All state is guarded by the pool's own monitor, so
 * prepare, putFrameData and start may come from different threads.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import frame.FrameData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import org.apache.log4j.Logger;

class MirrorFramePool {

    private Logger logger = Logger.getLogger("MirrorFramePool");
    private MirrorService service;
    private boolean started = false;
    /**
     * Running count of dispatched frames, passed as the third FrameData argument while the frame's
     * own index goes fourth; prepare resets it to 0.
     */
    private int nextIndex = 0;
    private int lastIndex = -1;
    /**
     * TreeMap keeps keys ascending, so its first key is always the oldest frame still waiting.
     */
    private TreeMap pendingData = new TreeMap();
    private boolean lowLatency = true;

    /**
     * Set by a Config package before start; only then are pre-start packages buffered.
     */
    private boolean receivedConfig = false;

    MirrorFramePool(MirrorService service)
    {
        this.service = service;
    }

    /**
     * Leaves started false, so start() must follow before anything is dispatched. receivedConfig
     * is not touched here.
     */
    void prepare(boolean lowLatency)
    {
        synchronized(this)
        {
            this.logger.info("prepare frame pool");
            this.lowLatency = lowLatency;
            this.nextIndex = 0;
            this.lastIndex = -1;
            this.pendingData.clear();
            this.started = false;
            return;
        }
    }

    void putFrameData(ScreenMirrorProto.FrameDataEntity frameDataEntity){
        synchronized (this) {
            try{
                int frameIndex = frameDataEntity.getFrameIndex();
                if(started){
                    // Clearing this while started means that after a later prepare, buffering
                    // waits again for a fresh Config package.
                    receivedConfig = false;
                    // Without low latency mode, skip ahead when the incoming frame is too far beyond the expected one
                    if ((!lowLatency) && (frameIndex - nextIndex > 2))
                    {
                            // Example: nextIndex is 5 and frame 9 arrives; 9 - 5 = 4 > 2, so every
                            // buffered frame is discarded and numbering continues from 9.
                            this.pendingData.clear();
                            this.nextIndex = frameIndex;
                    }


                    // The first package of a frame creates its PendingFrame; later packages of the
                    // same index are merged into it.
                    PendingFrame pendingFrame = (PendingFrame) this.pendingData.get(frameIndex);
                    if(pendingFrame!=null){
                        pendingFrame.addPackage(frameDataEntity);
                    } else {
                        this.pendingData.put(frameIndex, new PendingFrame(frameDataEntity));
                    }

                    // Example: frame 10 is incomplete, 11 is complete, and a package of frame 13
                    // arrives. Since 13 - 10 = 3, frame 10 is dropped, then 11 is sent. The loop
                    // stops at the first incomplete frame still within two of the incoming index.
                    while (!this.pendingData.isEmpty()) {
                        Integer firstIndex = (Integer)this.pendingData.keySet().iterator().next();
                        firstIndex.intValue();

                        pendingFrame = (PendingFrame)this.pendingData.get(firstIndex);

                        if (pendingFrame.isComplete())
                        {
                            // Listeners run inside this synchronized block, so a slow listener
                            // delays every other call on the pool.
                            this.service.dispatchFrameToInfoListeners(new FrameData(pendingFrame.getData(), pendingFrame.getDataType(), this.nextIndex, firstIndex.intValue(), pendingFrame.getPresentationTime()));
                            this.pendingData.remove(firstIndex);
                            this.nextIndex += 1;
                        } else if (frameIndex - firstIndex.intValue() > 2) {
                            // A frame more than two behind the incoming one has lost a package: drop it
                            this.pendingData.remove(firstIndex);
                        } else {
                            this.logger.info("Other...");
                            break;
                        }
                    }

                } else {
                    // Packages before the first Config package are discarded. Those after it stay
                    // buffered until start(), then drain on the first package received after
                    // start.
                    if (frameDataEntity.getDataType() == ScreenMirrorProto.FrameDataType.Config) {
                        this.receivedConfig = true;
                    }

                    if(this.receivedConfig){
                        PendingFrame pendingFrame = (PendingFrame) this.pendingData.get(frameIndex);
                        if(pendingFrame!=null){
                            pendingFrame.addPackage(frameDataEntity);
                        } else {
                            pendingFrame = new PendingFrame(frameDataEntity);
                            this.pendingData.put(frameIndex, pendingFrame);
                        }
                    }
                }
            } catch (Exception e) {
                // A failing package or listener is only logged; that package is lost, and the lock
                // is released as the block exits.
                logger.error("putFrameData Exception:" + e.toString());
            }
        }
    }

    /**
     * Setting the flag alone sends nothing; frames buffered since Config are drained when the next
     * package arrives.
     */
    void start(){
        logger.info("start");
        synchronized (this) {
            this.started = true;
        }
    }

    /**
     * Collects one frame's packages by package index until all packageTotal of them are present,
     * then joins them in index order.
     */
    private class PendingFrame{
        private int packageTotal;
        private ScreenMirrorProto.FrameDataType dataType;
        private byte[] data;
        private long presentationTime;
        private HashMap packages;
        private int maxPackageIndex;
        LinkedHashSet receivedKeys = new LinkedHashSet();

        PendingFrame(ScreenMirrorProto.FrameDataEntity frameData)
                {
                    this.dataType = frameData.getDataType();
                    this.packageTotal = frameData.getPackageTotal();
                    this.presentationTime = frameData.getPresentationTime();
                    this.maxPackageIndex = frameData.getPackageIndex();
                    // A single-package frame keeps its bytes directly and leaves packages null,
                    // which makes isComplete true at once.
                    if (this.packageTotal == 1) {
                        this.data = frameData.getData().toByteArray();
                    } else {
                        this.packages = new HashMap();
                        int packageIndex = frameData.getPackageIndex();
                        // An out-of-range index on the first package is ignored, so the frame then
                        // waits for valid packages.
                        if ((packageIndex >= 0) && (packageIndex < this.packageTotal)) {
                            this.packages.put(packageIndex, frameData.getData().toByteArray());
                        }
                    }
                }

        byte[] getData(){
            return this.data;
        }

        ScreenMirrorProto.FrameDataType getDataType(){
            return this.dataType;
        }

        long getPresentationTime(){
            return this.presentationTime;
        }

        boolean isComplete(){
            // For split frames, data is only set once every index has been joined. If joining was
            // refused for size, data stays null, the frame never completes, and it is later
            // dropped by the two-behind rule.
            return (this.packages == null) || ((this.packages.size() == this.packageTotal) && (this.data != null));
        }

        void addPackage(ScreenMirrorProto.FrameDataEntity frameData){

            int packageIndex = frameData.getPackageIndex();
            // Duplicates and out-of-range indices are ignored. A single-package frame has null
            // packages, so extra packages for it do nothing.
            if ((this.packages != null) && (packageIndex >= 0) && (packageIndex < this.packageTotal) && (!this.packages.containsKey(packageIndex))){
                this.packages.put(packageIndex, frameData.getData().toByteArray());
                if(packageIndex > this.maxPackageIndex){
                    this.maxPackageIndex = packageIndex;
                }

                // All packages received: join them in index order into the frame buffer
                if (this.packages.size() == this.packageTotal){
                    // Summing in a long keeps the total exact even past the int range; a frame
                    // larger than Integer.MAX_VALUE is left unjoined.
                    long total = 0;
                    for (int k = 0; k < this.packageTotal; k++) {
                        total += ((byte[]) this.packages.get(k)).length;
                    }
                    if (total > Integer.MAX_VALUE) {
                        return;
                    }
                    // Example: package 0 holds 3 bytes and package 1 holds 2, so the frame has 5
                    // bytes with package 1 copied at offset 3.
                    byte[] frame = new byte[(int) total];
                    int offset = 0;
                    for (int k = 0; k < this.packageTotal; k++) {
                        byte[] packageData = (byte[]) this.packages.get(k);
                        System.arraycopy(packageData, 0, frame, offset, packageData.length);
                        offset += packageData.length;
                    }
                    this.data = frame;

                }
            }

        }
    }
}
