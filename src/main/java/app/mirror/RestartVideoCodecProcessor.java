/*
 * Handles a restart-video-codec request by asking the mirror controller to restart the codec. It
 * then replies with a feedback for the request id.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.socket.impl.FeedbackRequestProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;

import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class RestartVideoCodecProcessor implements ReceivedProcessor {

    private Logger logger = Logger.getLogger("RestartVideoCodecProcessor");

    @Override
    public RequestProcessor onReceived(PackageProto.PackageEntity request) {
        try {
            logger.debug("RestartVideoCodec");
            MirrorController.getInstance().restartVideoCodec();
            logger.debug("RestartVideoCodec ...");
            return new FeedbackRequestProcessor(request.getId());
        } catch (Exception e) {
            logger.error("onReceived: " + e.toString());
            return new FeedbackRequestProcessor(request.getId(), PackageProto.FeedbackError.Ok);
        }
    }
}
