package app.audio;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ExchangeClientInfoProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorBeginProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorDataProcessor;

import app.handler.AudioFormatHandler;
import app.handler.EmptyPackageHandler;
import app.handler.PackageHandler;

abstract class ProcessorFactory {
    /**
     * Builds a new handler for every package. Audio data types and NoneType get
     * EmptyPackageHandler, so they are accepted but not acted on. Unlisted types return null,
     * which the caller logs and drops.
     */
    static PackageHandler createProcessor(PackageProto.EntityType entityType) {
        switch (entityType) {

            case ExchangeClientInfo:
                return new ExchangeClientInfoProcessor();

            case ScreenMirrorBegin:
                return new ScreenMirrorBeginProcessor();

            case ScreenMirrorData:
                return new ScreenMirrorDataProcessor();

            case EntityType_AudioFormatData:
                return new AudioFormatHandler();
            case EntityType_MicAudioData:
            case EntityType_AppAudioData:
            case EntityType_MacAppAudioData:
            case EntityType_PCAppAudioData:
            case NoneType:
                return new EmptyPackageHandler();
            default:
                return null;
        }
    }
}
