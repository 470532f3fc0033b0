/*
 * Sends a MediaNode to a DLNA device through a DlnaManager and reports its duration, with the
 * device, callback and server set beforehand.
 */
package render;

import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import dlna.DlnaManager;
import org.jupnp.model.meta.Device;

public interface RenderSource {
    void setDevice(Device device);
    void setCallback(AudioCaptureImpl.RenderCallback callback);
    void send(MediaNode item);
    void setServer(DlnaManager server);
    long getDuration(MediaNode item);
}
