/*
 * Marks the end of a mirroring session by sending the ScreenMirrorEnd entity type with a null
 * message body and no reply expected.
 */
package com.obtazo.swiftlink.mirror.core;

import android.util.Pair;

import com.google.protobuf.GeneratedMessageV3;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.socket.impl.NoResponseRequestProcessor;

/**
 * 镜像结束数据包
 */
public class MirrorEndRequestProcessor extends NoResponseRequestProcessor {

    public MirrorEndRequestProcessor() {
    }

    @Override
    protected Pair<PackageProto.EntityType, GeneratedMessageV3> createContentEntity() {
        return new Pair<>(PackageProto.EntityType.ScreenMirrorEnd, null);
    }
}
