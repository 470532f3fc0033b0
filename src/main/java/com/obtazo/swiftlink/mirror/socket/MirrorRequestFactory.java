/*
 * Maps an incoming package entity type to a new processor for it: screen resize, resend of mirror
 * data, video codec restart, and audio disable or enable. Each call builds a fresh processor
 * instead of sharing one.
 */
package com.obtazo.swiftlink.mirror.socket;

import com.obtazo.swiftlink.mirror.core.MissingFrameProcessor;

import app.mirror.DisableSoundProcessor;
import app.mirror.EnableSoundProcessor;
import app.mirror.RestartVideoCodecProcessor;
import app.mirror.ResizeMirrorReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;

public abstract class MirrorRequestFactory {
    public static ReceivedProcessor createRequest(PackageProto.EntityType type) {
        ReceivedProcessor processor = null;
        switch (type) {
            case ResizeScreenMirror:
                processor = new ResizeMirrorReceivedProcessor();
                break;
            case ResendMirrorData:
                processor = new MissingFrameProcessor();
                break;
            case EntityType_RestartVideoCodec:
                processor = new RestartVideoCodecProcessor();
                break;
            case EntityType_DisableAudio:
                processor = new DisableSoundProcessor();
                break;
            case EntityType_EnableAudio:
                processor = new EnableSoundProcessor();
                break;

            // Any other entity type yields null, so callers must check the result before using it.
            default:
                break;
        }

        return processor;
    }
}
