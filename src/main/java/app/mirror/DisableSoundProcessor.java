package app.mirror;

import app.util.ErrorFeedbackResult;
import app.util.PackageProcessor;
import app.util.ProcessResult;

import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class DisableSoundProcessor implements PackageProcessor {
    private Logger logger = Logger.getLogger("EnableSoundProcessor");
    @Override
    public ProcessResult process(PackageProto.PackageEntity request) {
        try {
            logger.debug("Disable Sound");
            MirrorController.getInstance().disableSound();
            logger.debug("Disable Sound...");
            return null;
        } catch (Exception e) {
            logger.error("Disable Sound: " + e.toString());
            return new ErrorFeedbackResult(request.getId(), PackageProto.FeedbackError.Unknown);
        }
    }
}
