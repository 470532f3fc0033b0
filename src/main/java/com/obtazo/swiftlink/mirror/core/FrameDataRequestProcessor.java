/*
 * Wraps one slice of an encoded video frame as a ScreenMirrorData message for the socket layer,
 * with no reply expected. The constructor builds the protobuf FrameDataEntity once. It also keeps
 * the flags, frame and slice indexes and the transport choice in fields, so callers can read them
 * without parsing the message. getFrameData serialises the finished entity into a framed byte
 * array.
 */
package com.obtazo.swiftlink.mirror.core;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageFormat;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.impl.NoResponseRequestProcessor;

/**
 * 编码数据包处理
 */
public class FrameDataRequestProcessor extends NoResponseRequestProcessor {
    protected GeneratedMessageV3 mMirrorDataEntity;
    private int mFlags;
    private int mFrameIndex;
    private int mPackageIndex;
    private int mPackageTotal;
    private boolean mThroughUDP;

    /**
     * 初始化编码数据包
     * @param frameIndex    帧序号
     * @param packageIndex  分包序号
     * @param packageTotal  分包数量
     * @param totalLength   总长度
     * @param presentationTime  显示时间
     * @param throughUdp    数据是否通过udp传输
     */
    public FrameDataRequestProcessor(int flags, int frameIndex, ByteString packageData, int packageIndex, int packageTotal, int totalLength, long presentationTime, boolean throughUdp) {
        mFlags = flags;
        mFrameIndex = frameIndex;
        // The entity is built only here. Later calls such as setThroughUDP leave the message
        // unchanged. The raw flags value is also written as the data type.
        mMirrorDataEntity = ScreenMirrorProto.FrameDataEntity.newBuilder()
                .setData(packageData)
                .setDataTypeValue(flags)
                .setFrameIndex(frameIndex)
                .setPackageTotal(packageTotal)
                .setPackageIndex(packageIndex)
                .setTotalLength(totalLength)
                .setPresentationTime(presentationTime)
                .build();

        mPackageIndex = packageIndex;
        mPackageTotal = packageTotal;
        mThroughUDP = throughUdp;
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity() {
        return new Pair<>(PackageProto.EntityType.ScreenMirrorData, mMirrorDataEntity);
    }


    public boolean isKeyFrame() {
        // Only an exact value of 1 counts as a key frame. For example, flags of 3 returns false
        // even though its lowest bit is set.
        return mFlags == 1;
    }

    public int getFrameIndex() {
        return mFrameIndex;
    }

    public int getPackageIndex() {
        return mPackageIndex;
    }

    public int getPackageTotal() {
        return mPackageTotal;
    }

    /**
     * Only the transport choice changes; the already built message stays the same.
     */
    public void setThroughUDP(boolean throughUDP){
        mThroughUDP = throughUDP;
    }

    public boolean isThroughUDP() {
        return mThroughUDP;
    }

    /**
     * 返回一帧数据
     */
    public byte[] getFrameData()
    {
        // Serialises the package entity from the base class and wraps it in a PackageFormat with a
        // null first argument and a zero byte.
        PackageFormat format = PackageFormat.create(null,(byte)0,getPackageEntity().toByteArray());
        return  format.toByteArray();
    }
    @Override
    public String toString() {
        return super.toString() + "Flags:" + mFlags + " FrameIndex:" + mFrameIndex + " PackageTotal:" + mPackageTotal + " PackageIndex:" + mPackageIndex;
    }
}
