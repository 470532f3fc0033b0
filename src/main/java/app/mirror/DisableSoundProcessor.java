/*
 * Handles an incoming disable-sound request by telling the mirror controller to disable sound. On
 * success it returns null rather than a feedback processor. Any exception is logged and answered
 * with a feedback for the request id carrying Unknown.
 */
package app.mirror;

import com.obtazo.swiftlink.mirror.socket.impl.FeedbackRequestProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;

import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class DisableSoundProcessor implements ReceivedProcessor {
    private Logger logger = Logger.getLogger("EnableSoundProcessor");
    @Override
    public RequestProcessor onReceived(PackageProto.PackageEntity request) {
        try {
            logger.debug("Disable Sound");
            MirrorController.getInstance().disableSound();
            logger.debug("Disable Sound...");
            return null;
        } catch (Exception e) {
            logger.error("Disable Sound: " + e.toString());
            return new FeedbackRequestProcessor(request.getId(), PackageProto.FeedbackError.Unknown);
        }
    }
}
