/*
 * Carries one packet of an encoded screen frame. The constructor builds a FrameDataEntity from the
 * bytes, flags, frame and package indexes, total length and presentation time, and keeps the flags
 * and indexes in fields for checks and logging. buildPayload tags the message as screen mirror
 * data, and toPacketBytes wraps the entity in a SocketPacket. The pending flag starts from the
 * blocking argument and can be changed later by the caller.
 */
package app.mirror.session;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.SocketPacket;

import request.AbstractFrameData;

public class ScreenFrameData extends AbstractFrameData {
    /**
     * Protected so that subclasses such as AppAudioFrameData can return the same message under a
     * different entity type.
     */
    protected GeneratedMessageV3 frameData;

    private int flags;
    private int frameIndex;
    private int packageIndex;
    private int packageTotal;
    private boolean pending;

    public ScreenFrameData(int flags, int frameIndex, ByteString data, int packageIndex, int packageTotal, int totalLength, long pts, boolean blocking) {
        this.flags = flags;
        this.frameIndex = frameIndex;
        // The message is immutable once built, so later changes to pending are not reflected in
        // it.
        frameData = ScreenMirrorProto.FrameDataEntity.newBuilder()
                .setData(data)
                .setDataTypeValue(flags)
                .setFrameIndex(frameIndex)
                .setPackageTotal(packageTotal)
                .setPackageIndex(packageIndex)
                .setTotalLength(totalLength)
                .setPresentationTime(pts)
                .build();
        this.packageIndex = packageIndex;
        this.packageTotal = packageTotal;
        this.pending = blocking;
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> buildPayload() {
        return new Pair<PackageProto.EntityType, GeneratedMessageV3>(PackageProto.EntityType.ScreenMirrorData, frameData);
    }

    public byte[] toPacketBytes() {
        // The entity is serialized with toByteArray on every call, and nothing here caches the
        // resulting bytes.
        SocketPacket packet = SocketPacket.create(null, (byte) 0, getEntity().toByteArray());
        return packet.toBytes();
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public boolean isKeyFrame() {
        // Only a flags value of exactly 1 counts as a key frame; a value of 3, for example,
        // returns false.
        return flags == 1;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    @Override
    public String toString() {
        return super.toString()
                + "Flags:" + flags
                + " FrameIndex:" + frameIndex
                + " PackageTotal:" + packageTotal
                + " PackageIndex:" + packageIndex;
    }
}
