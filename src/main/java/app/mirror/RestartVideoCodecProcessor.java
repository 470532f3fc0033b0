package app.mirror;

import app.util.ErrorFeedbackResult;
import app.util.PackageProcessor;
import app.util.ProcessResult;

import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class RestartVideoCodecProcessor implements PackageProcessor {

    private Logger logger = Logger.getLogger("RestartVideoCodecProcessor");

    @Override
    public ProcessResult process(PackageProto.PackageEntity request) {
        // Both paths return feedback for the request id. An exception is logged and answered with
        // FeedbackError.Ok.
        try {
            logger.debug("RestartVideoCodec");
            MirrorController.getInstance().restartVideoCodec();
            logger.debug("RestartVideoCodec ...");
            return new ErrorFeedbackResult(request.getId());
        } catch (Exception e) {
            logger.error("onReceived: " + e.toString());
            return new ErrorFeedbackResult(request.getId(), PackageProto.FeedbackError.Ok);
        }
    }
}
