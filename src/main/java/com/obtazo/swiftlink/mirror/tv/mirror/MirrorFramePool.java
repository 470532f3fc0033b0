package com.obtazo.swiftlink.mirror.tv.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import frame.FrameData;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import org.apache.log4j.Logger;

class MirrorFramePool {

    private Logger logger = Logger.getLogger("MirrorFramePool");
    private MirrorService svc;
    private boolean started = false;
    private int nextIndex = 0;
    private int lastIndex = -1;
    private TreeMap pendingData = new TreeMap();
    private boolean lowLatency = true;

    private boolean receivedConfig = false;

    MirrorFramePool(MirrorService s)
    {
        this.svc = s;
    }

    void prepare(boolean paramBoolean)
    {
        synchronized(this)
        {
            this.logger.info("prepare frame pool");
            this.lowLatency = paramBoolean;
            this.nextIndex = 0;
            this.lastIndex = -1;
            this.pendingData.clear();
            this.started = false;
            return;
        }
    }

    void putFrameData(ScreenMirrorProto.FrameDataEntity paramFrameDataEntity){
        synchronized (this) {
            try{
                int packageIdx = paramFrameDataEntity.getFrameIndex();
                if(started){
                    receivedConfig = false;
                    // Without low latency mode, skip ahead when the incoming frame is too far beyond the expected one
                    if ((!lowLatency) && (packageIdx - nextIndex > 2))
                    {
                            this.pendingData.clear();
                            this.nextIndex = packageIdx;
                    }


                    PendingFrame pendingFrame = (PendingFrame) this.pendingData.get(packageIdx);
                    if(pendingFrame!=null){
                        pendingFrame.addPackage(paramFrameDataEntity);
                    } else {
                        PendingFrame localPendingFrame1 = new PendingFrame(paramFrameDataEntity);
                        this.pendingData.put(packageIdx, localPendingFrame1);
                    }

                    while (!this.pendingData.isEmpty()) {
                        Integer localInteger = (Integer)this.pendingData.keySet().iterator().next();
                        localInteger.intValue();

                        pendingFrame = (PendingFrame)this.pendingData.get(localInteger);

                        if (pendingFrame.isComplete())
                        {
                            FrameData localFrameData = new FrameData(pendingFrame.getData(), pendingFrame.getDataType(), this.nextIndex, localInteger.intValue(), pendingFrame.getPresentationTime());
                            this.svc.dispatchFrameToInfoListeners(localFrameData);
                            this.pendingData.remove(localInteger);
                            this.nextIndex += 1;
                        } else {
                            this.logger.info("Other...");
                            break;
                        }
                    }

                } else {
                    if (paramFrameDataEntity.getDataType() == ScreenMirrorProto.FrameDataType.Config) {
                        this.receivedConfig = true;
                    }

                    if(this.receivedConfig){
                        PendingFrame pendingFrame = (PendingFrame) this.pendingData.get(packageIdx);
                        if(pendingFrame!=null){
                            pendingFrame.addPackage(paramFrameDataEntity);
                        } else {
                            pendingFrame = new PendingFrame(paramFrameDataEntity);
                            this.pendingData.put(packageIdx, pendingFrame);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("putFrameData Exception:" + e.toString());
            }
        }
    }

    void start(){
        logger.info("start");
        synchronized (this) {
            this.started = true;
        }
    }

    private class PendingFrame{
        private int packageTotal;
        private ScreenMirrorProto.FrameDataType dataType;
        private byte[] data;
        private long presentationTime;
        private HashMap packages;
        private int maxPackageIndex;
        LinkedHashSet receivedKeys = new LinkedHashSet();

        PendingFrame(ScreenMirrorProto.FrameDataEntity paramFrameData)
                {
                    this.dataType = paramFrameData.getDataType();
                    this.packageTotal = paramFrameData.getPackageTotal();
                    this.presentationTime = paramFrameData.getPresentationTime();
                    this.maxPackageIndex = paramFrameData.getPackageIndex();
                    if (this.packageTotal == 1) {
                        this.data = paramFrameData.getData().toByteArray();
                    } else {
                        this.packages = new HashMap();
                        int i = paramFrameData.getPackageIndex();
                        if ((i >= 0) && (i < this.packageTotal)) {
                            this.packages.put(i, paramFrameData.getData().toByteArray());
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
            return (this.packages == null) || ((this.packages.size() == this.packageTotal) && (this.data != null));
        }

        void addPackage(ScreenMirrorProto.FrameDataEntity paramFrameData){

            int i = paramFrameData.getPackageIndex();
            if ((this.packages != null) && (i >= 0) && (i < this.packageTotal) && (!this.packages.containsKey(i))){
                this.packages.put(i, paramFrameData.getData().toByteArray());
                if(i > this.maxPackageIndex){
                    this.maxPackageIndex = i;
                }

                // All packages received: join them in index order into the frame buffer
                if (this.packages.size() == this.packageTotal){
                    long total = 0;
                    for (int k = 0; k < this.packageTotal; k++) {
                        total += ((byte[]) this.packages.get(k)).length;
                    }
                    if (total > Integer.MAX_VALUE) {
                        return;
                    }
                    byte[] frame = new byte[(int) total];
                    int j = 0;
                    for (int k = 0; k < this.packageTotal; k++) {
                        byte[] arrayOfByte = (byte[]) this.packages.get(k);
                        System.arraycopy(arrayOfByte, 0, frame, j, arrayOfByte.length);
                        j += arrayOfByte.length;
                    }
                    this.data = frame;

                }
            }

        }
    }
}
