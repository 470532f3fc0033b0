package frame;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

/**
 * One whole frame on the receiver side, joined from its packages: the payload, its type (the sender's
 * MediaCodec buffer flags: 1 key frame, 2 codec config, 4 end of stream), the receiver's running frame count,
 * the sender's frame index and the presentation time.
 */
public class FrameData {
    public final byte[] data;
    public final byte[] imageData;
    public final int type;
    public final int flags;
    public final int frameCount;
    public final int frameIndex;
    public final long presentationTime;

    public FrameData(byte[] data, int type, int frameCount) {
        this(data, type, frameCount, -1, -1);
    }

    public FrameData(byte[] data, ScreenMirrorProto.FrameDataType type, int frameCount, int frameIndex, long presentationTime) {
        this(data, type.getNumber(), frameCount, frameIndex, presentationTime);
    }

    public FrameData(byte[] data, int type, int frameCount, int frameIndex, long presentationTime) {
        this.data = data;
        this.imageData = data;
        this.type = type;
        this.flags = type;
        this.frameCount = frameCount;
        this.frameIndex = frameIndex;
        this.presentationTime = presentationTime;
    }
}
