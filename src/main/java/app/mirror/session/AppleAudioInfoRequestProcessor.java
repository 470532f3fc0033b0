/*
 * Describes the audio stream to the peer: an Android client sending 44100 Hz, one channel, 16 bits
 * per channel. The message is built once in the constructor and returned unchanged by buildPayload
 * under the audio-format entity type. The request is not persistent, and feedback for it is
 * ignored.
 */
package app.mirror.session;

import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import request.AbstractRequestProcessor;

import org.apache.log4j.Logger;

public class AppleAudioInfoRequestProcessor extends AbstractRequestProcessor {
    private static Logger logger = Logger.getLogger("AppleAudioInfoRequestProcessor");

    ScreenMirrorProto.AudioInfoEntity audioInfo;

    public AppleAudioInfoRequestProcessor() {
        ScreenMirrorProto.AudioInfoEntity.Builder builder = ScreenMirrorProto.AudioInfoEntity.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.Android);
        builder.setSampleRate(44100);
        builder.setChannels(1);

        // Unlike RawAudioInfoRequestProcessor, no format ID is set here, so that field keeps its
        // protobuf default.
        builder.setBitsPerChannel(16);

        audioInfo = builder.build();
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> buildPayload() {
        return new Pair<>(PackageProto.EntityType.EntityType_AudioFormatData, audioInfo);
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
