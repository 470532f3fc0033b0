/*
 * Maps a package entity type to a new processor instance on each call. The four audio data types
 * and NoneType share the frame-data processor, and format data gets the audio info processor. Any
 * type not listed yields null, which AudioFramePacketHandler logs as invalid.
 */
package app.request;

import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.ExchangeClientInfoProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorBeginProcessor;
import com.obtazo.swiftlink.mirror.tv.mirror.ScreenMirrorDataProcessor;

import app.mirror.AudioInfoProcessor;
import app.mirror.FrameDataProcessor;
import app.mirror.PackageProcessor;

class ProcessorFactory {

    static PackageProcessor createProcessor(PackageProto.EntityType type) {
        switch (type) {
            case ExchangeClientInfo:
                return new ExchangeClientInfoProcessor();
            case EntityType_AudioFormatData:
                return new AudioInfoProcessor();
            case EntityType_AppAudioData:
            case EntityType_MicAudioData:
            case EntityType_MacAppAudioData:
            case EntityType_PCAppAudioData:
            case NoneType:
                return new FrameDataProcessor();
            case ScreenMirrorData:
                return new ScreenMirrorDataProcessor();
            case ScreenMirrorBegin:
                return new ScreenMirrorBeginProcessor();
            // Null is the only failure signal, so callers must check for it.
            default:
                return null;
        }
    }

}
