/*
 * When the system stops the media projection, it asks the mirror controller to stop the mirror
 * service and passes a tag naming this callback.
 */
package app.mirror;

import android.media.projection.MediaProjection;
import android.util.Log;

import com.obtazo.swiftlink.mirror.core.MirrorController;

public class CustomMediaProjectionCallback extends MediaProjection.Callback {

    @Override
    public void onStop() {
        // The stop is wrapped so that a failure is only printed, and super.onStop and the log line
        // still run.
        try {
            MirrorController.getInstance().stopMirrorService("CustomMediaProjectionCallback-onStop");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
        Log.d("MediaProjection", "Media projection stopped");
    }
}
