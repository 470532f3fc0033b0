/*
 * Base for outgoing packages. Subclasses supply an entity type and an optional payload message,
 * and getMessage wraps them once into a PackageEntity with a fresh random id. The built entity is
 * cached, so later calls, toString and id matching all see that same id.
 */
package app.mirror;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.util.CommonUtils;

import java.util.Arrays;

public abstract class BasePackageHandler implements PackageHandler {
    /**
     * Stays null until getMessage is first called.
     */
    protected PackageProto.PackageEntity entity;

    @Override
    public com.google.protobuf.GeneratedMessageV3 getMessage() {
        // createPayload runs only on the first call.
        if (entity == null) {
            Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3> result = createPayload();

            PackageProto.PackageEntity.Builder builder = PackageProto.PackageEntity.newBuilder();
            // A new random id for each handler; matchesId compares incoming ids with this value.
            builder.setId(ByteString.copyFrom(CommonUtils.randomUuidBytes()));
            builder.setType(result.first);

            // A null payload leaves content unset, so the entity carries only an id and a type.
            if (result.second != null)
                builder.setContent(result.second.toByteString());

            entity = builder.build();
        }
        return entity;
    }

    @Override
    public String toString() {
        // Goes through getMessage, so printing a handler builds its entity if it is not built yet.
        PackageProto.PackageEntity entity = ((PackageProto.PackageEntity) getMessage());
        return "Id:" + CommonUtils.bytesToUuid(entity.getId().toByteArray()) + " Type:" + entity.getType() + "\n";
    }

    @Override
    public boolean matchesId(byte[] id) {
        // Never builds the entity: a handler whose getMessage was never called matches no id.
        return entity != null && Arrays.equals(entity.getId().toByteArray(), id);
    }

    protected abstract Pair<PackageProto.EntityType, com.google.protobuf.GeneratedMessageV3> createPayload();
}
