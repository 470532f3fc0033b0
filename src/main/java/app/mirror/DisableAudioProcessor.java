/*
 * A one-way request with no reply expected, whose package carries the disable-audio entity type
 * and null content.
 */
package app.mirror;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.socket.impl.NoResponseRequestProcessor;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

public class DisableAudioProcessor extends NoResponseRequestProcessor {
    @Override
    protected Pair createContentEntity() {
        return new Pair(PackageProto.EntityType.EntityType_DisableAudio, null);
    }

}
