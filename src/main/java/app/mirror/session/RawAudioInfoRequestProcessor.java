/*
 * Describes the raw audio stream to the peer: an Android client sending 44100 Hz, one channel, 16
 * bits per channel, with the format ID set explicitly. The message is built once in the
 * constructor and returned unchanged by buildPayload under the audio-format entity type. The
 * request is not persistent, and any feedback is ignored.
 */
package app.mirror.session;

import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import request.AbstractRequestProcessor;

import org.apache.log4j.Logger;

public class RawAudioInfoRequestProcessor extends AbstractRequestProcessor {
    private static Logger logger = Logger.getLogger("RawAudioInfoRequestProcessor");

    ScreenMirrorProto.AudioInfoEntity audioInfo;

    public RawAudioInfoRequestProcessor() {
        ScreenMirrorProto.AudioInfoEntity.Builder builder = ScreenMirrorProto.AudioInfoEntity.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.Android);
        builder.setSampleRate(44100);
        builder.setChannels(1);
        // This explicit format ID is the only field that differs from
        // AppleAudioInfoRequestProcessor, which leaves it unset.
        builder.setFormatID(0);
        builder.setBitsPerChannel(16);

        audioInfo = builder.build();
    }

    @Override
    public boolean isPersistent() {
        // Returning false marks the request as one-off rather than kept for later sends.
        return false;
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> buildPayload() {
        return new Pair<PackageProto.EntityType, GeneratedMessageV3>(PackageProto.EntityType.EntityType_AudioFormatData, audioInfo);
    }

    @Override
    public void onFeedback(PackageProto.FeedbackEntity feedback) {

    }

    @Override
    public String toString() {
        // Appends the full audio description so log lines show the exact format that was sent.
        return super.toString() + audioInfo.toString();
    }
}
