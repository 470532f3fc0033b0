/*
 * Maps an incoming entity type to a processor for that kind of message, and builds a new processor
 * object on every call.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.obtazo.swiftlink.mirror.core.MissingFrameReceivedProcessor;

import protocol.PackageProcessor;
import app.mirror.session.ResizeMirrorReceivedProcessor;
import app.mirror.session.RestartVideoCodecProcessor;

public class EntityHandlerFactory {

    public static PackageProcessor create(PackageProto.EntityType entityType) {
        // Stays null for any type without a case, so callers must check the result before
        // dispatching; a null entityType makes the switch throw NullPointerException.
        PackageProcessor handler = null;
        switch (entityType) {
            case ResizeScreenMirror:
                handler = new ResizeMirrorReceivedProcessor();
                break;
            case ResendMirrorData:
                handler = new MissingFrameReceivedProcessor();
                break;
            case EntityType_RestartVideoCodec:
                handler = new RestartVideoCodecProcessor();
                break;
        }
        return handler;
    }


}
