/*
 * Maps an incoming entity type to a new processor instance for it.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.obtazo.swiftlink.mirror.core.MissingFrameReceivedProcessor;
import com.obtazo.swiftlink.mirror.core.ResizeMirrorReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;

public class ReceivedProcessorFactory {
    public static ReceivedProcessor createReceivedProcessor(PackageProto.EntityType entityType){
        ReceivedProcessor receivedProcessor = null;
        switch (entityType){
            case ResizeScreenMirror:
                receivedProcessor = new ResizeMirrorReceivedProcessor();
                break;
            case ResendMirrorData:
                receivedProcessor = new MissingFrameReceivedProcessor();
                break;
        }
        return receivedProcessor;
    }
}
