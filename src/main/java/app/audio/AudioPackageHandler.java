/*
 * Receives decoded packages from the socket layer and checks that each package's content parses as
 * a frame-data message. It then gets a processor for the package type from ProcessorFactory and
 * runs it on a background worker. Packages whose content fails to parse, or whose type has no
 * processor, are dropped after being logged.
 */
package app.audio;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import app.mirror.PackageListener;
import app.mirror.PackageProcessor;

public class AudioPackageHandler implements PackageListener {

    private Logger logger = Logger.getLogger("AudioFramePool");
    /**
     * A single worker thread means processors run one at a time, in the order packages arrive, and
     * never on the caller's receive thread.
     */
    private final Executor executor = Executors.newFixedThreadPool(1);

    private MirrorService mirrorService;

    public AudioPackageHandler(MirrorService mirrorService) {
        this.mirrorService = mirrorService;
    }

    @Override
    public void onPackage(PackageProto.PackageEntity packageEntity, boolean isAudioPacket) {
        final PackageProto.EntityType type = packageEntity.getType();
        try {
            // validates the content; the parsed frame itself is not used
            ScreenMirrorProto.FrameDataEntity.parseFrom(packageEntity.getContent());
            final PackageProcessor processor = ProcessorFactory.createProcessor(type);
            if (processor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        processor.process(packageEntity, isAudioPacket);
                    }
                });
            } else {
                logger.error("Invalid received processor type:" + type);
            }
        } catch (InvalidProtocolBufferException e) {
            // A parse failure ends handling here, so no processor is created for this package.
            e.printStackTrace();
        }
    }
}
