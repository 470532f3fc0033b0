/*
 * Tells the peer the audio stream format. The constructor builds one fixed AudioInfoEntity: an
 * Android client, 44100 Hz, one channel, 16 bits per channel. createContentEntity sends it under
 * the audio-format entity type. needResponse is false, and onResult ignores any feedback.
 */
package app.mirror;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.socket.impl.BaseRequestProcessor;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class AudioInfoRequestProcessor extends BaseRequestProcessor {
    private static Logger logger = Logger.getLogger("AppleAudioInfoRequestProcessor");
    ScreenMirrorProto.AudioInfoEntity audioInfo;

    public AudioInfoRequestProcessor() {
        ScreenMirrorProto.AudioInfoEntity.Builder builder = ScreenMirrorProto.AudioInfoEntity.newBuilder();
        builder.setType(ScreenMirrorProto.ClientType.Android);
        builder.setSampleRate(44100);
        builder.setChannels(1);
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
        // Appends the proto's text form to the base description, so the log shows each field sent.
        return super.toString() + audioInfo.toString();
    }


}
