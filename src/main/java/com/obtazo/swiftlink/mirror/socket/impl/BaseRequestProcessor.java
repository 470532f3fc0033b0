/*
 * Builds and caches the outgoing protobuf package for a request. On the first call, the subclass
 * supplies an entity type and an optional content message. These are wrapped, with a fresh id from
 * AppUtil.getUUID(), into a PackageEntity stored in mPackageEntity. Later calls return that same
 * object, so the id used for sending is the one isCorrespondingResponse compares reply ids
 * against. By default onFailed returns null.
 */
package com.obtazo.swiftlink.mirror.socket.impl;

import android.util.Pair;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.core.AudioFrameDataRequestProcessor;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.SocketError;
import com.obtazo.tuneitupcommon.utils.AppUtil;

import java.util.Arrays;

public abstract class BaseRequestProcessor implements RequestProcessor {
    /**
     * Shared cache for getPackageEntity and getPackageEntityForOld; whichever runs first fixes the
     * package and its id for the life of this processor.
     */
    protected PackageProto.PackageEntity mPackageEntity;

    @Override
    public boolean isCorrespondingResponse(byte[] requestId) {
        // Stays false until the package has been built, because until then there is no id to
        // compare.
        if (mPackageEntity != null) {
            return Arrays.equals(mPackageEntity.getId().toByteArray(), requestId);
        }
        return false;
    }

    @Override
    public GeneratedMessageV3 getPackageEntity() {
        if (mPackageEntity == null) {
            Pair<PackageProto.EntityType, GeneratedMessageV3> entityPair = createContentEntity();
            PackageProto.PackageEntity.Builder builder = PackageProto.PackageEntity.newBuilder();
            builder.setId(ByteString.copyFrom(AppUtil.getUUID()));
            builder.setType(entityPair.first);
            // A null content message leaves the content field unset, so the package carries only
            // id and type.
            if (entityPair.second != null) {
                builder.setContent(entityPair.second.toByteString());
            }
            mPackageEntity = builder.build();
        }
        return mPackageEntity;
    }

    public GeneratedMessageV3 getPackageEntityForOld() {
        if (mPackageEntity == null) {
            // Only audio-frame processors build a package here; for any other subclass this
            // returns null until getPackageEntity has built one.
            if (this instanceof AudioFrameDataRequestProcessor) {
                Pair<PackageProto.EntityType, GeneratedMessageV3> entityPair = ((AudioFrameDataRequestProcessor) this).CreateContentEntityForOld();
                PackageProto.PackageEntity.Builder builder = PackageProto.PackageEntity.newBuilder();
                builder.setId(ByteString.copyFrom(AppUtil.getUUID()));
                builder.setType(entityPair.first);
                if (entityPair.second != null) {
                    builder.setContent(entityPair.second.toByteString());
                }
                mPackageEntity = builder.build();
            }
        }
        return mPackageEntity;
    }

    protected abstract Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity();

    @Override
    public RequestProcessor onFailed(SocketError error) {
        return null;
    }

    @Override
    public String toString() {
        // Going through getPackageEntity builds and caches the package if needed, so logging a
        // processor also fixes its id.
        PackageProto.PackageEntity packageEntity = (PackageProto.PackageEntity) getPackageEntity();
        String description = "Id:" + AppUtil.getUUIDString(packageEntity.getId().toByteArray());
        description += " Type:" + packageEntity.getType() + "\n";
        return description;
    }
}
