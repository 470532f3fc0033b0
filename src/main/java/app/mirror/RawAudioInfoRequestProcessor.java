/*
 * Tells the peer the audio stream format using one fixed AudioInfoEntity built in the constructor:
 * an Android client, 44100 Hz, one channel, 16 bits per channel. createContentEntity sends it
 * under the audio-format entity type. No reply is expected, and onResult does nothing.
 */
package app.mirror;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.socket.impl.BaseRequestProcessor;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class RawAudioInfoRequestProcessor extends BaseRequestProcessor {
    private static Logger logger = Logger.getLogger("RawAudioInfoRequestProcessor");
    ScreenMirrorProto.AudioInfoEntity audioInfo;

    public RawAudioInfoRequestProcessor() {
        ScreenMirrorProto.AudioInfoEntity.Builder builder = ScreenMirrorProto.AudioInfoEntity.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.Android);
        builder.setSampleRate(44100);
        builder.setChannels(1);
        // Unlike AudioInfoRequestProcessor, this sets formatID explicitly to 0. All other fields
        // match it.
        builder.setFormatID(0);
        builder.setBitsPerChannel(16);
        audioInfo = builder.build();
    }


    @Override
    public void onResult(PackageProto.FeedbackEntity feedback) {

    }

    @Override
    public boolean needResponse() {
        return false;
    }

    @Override
    protected Pair createContentEntity() {
        return new Pair(PackageProto.EntityType.EntityType_AudioFormatData, audioInfo);

    }
    @Override
    public String toString() {
        // Appends the proto's text form to the base description, so logs show the exact format
        // sent.
        return super.toString() + audioInfo.toString();
    }


}
