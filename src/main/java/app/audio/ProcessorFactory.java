package app.audio;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ExchangeClientInfoProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorBeginProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorDataProcessor;

import app.mirror.AudioInfoProcessor;
import app.mirror.FrameDataProcessor;
import app.mirror.PackageProcessor;

abstract class ProcessorFactory {
    /**
     * Builds a new handler for every package. Audio data types and NoneType go to
     * FrameDataProcessor, which hands the frame to the service's frame listeners. Unlisted types
     * return null, which the caller logs and drops.
     */
    static PackageProcessor createProcessor(PackageProto.EntityType entityType) {
        switch (entityType) {

            case ExchangeClientInfo:
                return new ExchangeClientInfoProcessor();

            case ScreenMirrorBegin:
                return new ScreenMirrorBeginProcessor();

            case ScreenMirrorData:
                return new ScreenMirrorDataProcessor();

            case EntityType_AudioFormatData:
                return new AudioInfoProcessor();
            case EntityType_MicAudioData:
            case EntityType_AppAudioData:
            case EntityType_MacAppAudioData:
            case EntityType_PCAppAudioData:
            case NoneType:
                return new FrameDataProcessor();
            default:
                return null;
        }
    }
}
