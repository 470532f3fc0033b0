/*
 * Parses a package's content as audio info and only logs it. Any exception is printed and logged,
 * and null is returned in every case, so no handler is ever produced.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class AudioInfoProcessor implements PackageProcessor {
    private static Logger logger = Logger.getLogger("ScreenMirrorDataProcessor");

    @Override
    public PackageHandler process(PackageProto.PackageEntity entity, boolean tcp) {
        try {
            // The catch below takes any Exception, not only protobuf parse errors.
            ScreenMirrorProto.AudioInfoEntity audioInfoEntity = ScreenMirrorProto.AudioInfoEntity.parseFrom(entity.getContent());
            logger.debug("Receive audioInfoEntity: " + audioInfoEntity.toString());


        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Fail to parse AudioInfoEntity:" + e.toString());
        }
        return null;
    }
}
