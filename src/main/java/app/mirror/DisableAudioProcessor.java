package app.mirror;

import android.util.Pair;

import app.util.EntityPairProcessor;

import com.obtazo.swiftlink.mirror.socket.PackageProto;

/**
 * Carries only the entity type; the payload is null.
 */
public class DisableAudioProcessor extends EntityPairProcessor {
    @Override
    protected Pair buildPair() {
        return new Pair(PackageProto.EntityType.EntityType_DisableAudio, null);
    }

}
