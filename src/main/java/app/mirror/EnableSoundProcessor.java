/*
 * Handles an incoming enable-sound request. It returns null on success, and otherwise a feedback
 * processor for the request id with an error code.
 */
package app.mirror;

import android.os.Build;

import com.obtazo.swiftlink.mirror.socket.impl.FeedbackRequestProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.mirror.socket.impl.RequestProcessor;

import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class EnableSoundProcessor implements ReceivedProcessor {

    private Logger logger = Logger.getLogger("EnableSoundProcessor");

    @Override
    public RequestProcessor onReceived(PackageProto.PackageEntity request) {
        try {
            logger.debug("Enable Sound");

            // The version check comes before any controller call. Below Android 10 (API 29),
            // enableSound is never reached and the peer gets InvalidOperation. Any exception from
            // the controller is answered with Unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MirrorController.getInstance().enableSound();
                logger.debug("Enable Sound...");
                return null;
            } else {
                logger.debug("Android OS version is lower than Android 10");
                return new FeedbackRequestProcessor(request.getId(), PackageProto.FeedbackError.InvalidOperation);
            }

        } catch (Exception e) {
            logger.error("Enable Sound: " + e.toString());
            return new FeedbackRequestProcessor(request.getId(), PackageProto.FeedbackError.Unknown);
        }
    }
}
