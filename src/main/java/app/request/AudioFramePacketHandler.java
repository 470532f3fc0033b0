/*
 * Receives decoded package entities and runs each on a background thread through a processor
 * chosen by its entity type. The content is first parsed as a frame-data message only as a check:
 * the parsed value is discarded, but a parse failure throws, so that package is dropped and never
 * dispatched.
 */
package app.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import app.mirror.PackageListener;
import app.mirror.PackageProcessor;

public class AudioFramePacketHandler implements PackageListener {

    private Logger logger = Logger.getLogger("AudioFramePool");

    private MirrorService mirrorService;

    /**
     * One worker thread runs queued tasks in submission order, so processors for successive
     * packages never overlap.
     */
    private final Executor executor = Executors.newFixedThreadPool(1);

    public AudioFramePacketHandler(MirrorService mirrorService) {
        this.mirrorService = mirrorService;
    }

    @Override
    public void onPackage(PackageProto.PackageEntity packageEntity, boolean isTcp) {
        final PackageProto.EntityType type = packageEntity.getType();
        try {
            ScreenMirrorProto.FrameDataEntity.parseFrom(packageEntity.getContent());
            final PackageProcessor processor = ProcessorFactory.createProcessor(type);
            if (processor != null) {
                executor.execute(new Runnable() {
                    public void run() {
                        processor.process(packageEntity, isTcp);
                    }
                });
            } else
                logger.error("Invalid received processor type:" + type);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

}
