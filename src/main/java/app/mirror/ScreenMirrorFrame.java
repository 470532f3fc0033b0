/*
 * Builds one outgoing screen-mirror packet. The constructor packs the bytes together with the data
 * type, frame index, package index, package total, total length and presentation time into a
 * FrameDataEntity. createContentEntity sends that under the ScreenMirrorData type with no reply
 * expected. Subclasses reuse frameData under other entity types.
 */
package app.mirror;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.socket.impl.NoResponseRequestProcessor;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

public class ScreenMirrorFrame extends NoResponseRequestProcessor {
    /**
     * Built once in the constructor and never rebuilt. Later calls such as setNeedsSync do not
     * change it.
     */
    protected GeneratedMessageV3 frameData;
    private int dataType;
    private int frameIndex;
    private boolean needsSync;
    private int packageIndex;
    private int packageTotal;

    /**
     * The last argument goes only to needsSync; it does not affect isKeyFrame.
     */
    public ScreenMirrorFrame(int dataType, int frameIndex, ByteString data, int packageIndex,
                             int packageTotal, int totalLength, long presentationTime, boolean needsSync) {
        this.dataType = dataType;
        this.frameIndex = frameIndex;
        frameData = ScreenMirrorProto.FrameDataEntity.newBuilder()
                .setData(data)
                .setDataTypeValue(dataType)
                .setFrameIndex(frameIndex)
                .setPackageTotal(packageTotal)
                .setPackageIndex(packageIndex)
                .setTotalLength(totalLength)
                .setPresentationTime(presentationTime)
                .build();
        // Kept as fields as well as in the proto so toString can print them.
        this.packageIndex = packageIndex;
        this.packageTotal = packageTotal;
        this.needsSync = needsSync;
    }

    @Override
    protected Pair createContentEntity() {
        return new Pair(PackageProto.EntityType.ScreenMirrorData, frameData);
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * True only when the data type value is exactly 1.
     */
    public boolean isKeyFrame() {
        return dataType == 1;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    @Override
    public String toString() {
        return super.toString() + "Flags:" + dataType + " FrameIndex:" + frameIndex + " PackageTotal:" + packageTotal +
                " PackageIndex:" + packageIndex;
    }
}
