/*
 * Handles a peer request to restart the video encoder through MirrorManager, then answers with
 * feedback that carries the request id.
 */
package app.mirror.session;

import com.obtazo.swiftlink.mirror.core.MirrorManager;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import request.FeedbackResult;
import request.ProcessResult;
import request.RequestProcessor;

import org.apache.log4j.Logger;

public class RestartVideoCodecProcessor implements RequestProcessor {
    private Logger logger = Logger.getLogger("RestartVideoCodecProcessor");

    @Override
    public ProcessResult process(PackageProto.PackageEntity request) {
        try {
            logger.debug("RestartVideoCodec");
            MirrorManager instance = MirrorManager.getInstance();
            instance.restartVideoCodec();
            logger.debug("RestartVideoCodec ...");
            return new FeedbackResult(request.getId());
        } catch (Exception e) {
            logger.error("onReceived: " + e.toString());
            return new FeedbackResult(request.getId(), PackageProto.FeedbackError.ParseProtoFailed);
        }
    }
}
