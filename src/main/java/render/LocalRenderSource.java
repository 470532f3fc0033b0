/*
 * Sends a local file to a DLNA device through DlnaManager.castFile, using the address, path and
 * token fixed at construction. It also reads media durations from the file itself.
 */
package render;

import android.media.MediaMetadataRetriever;

import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import dlna.DlnaManager;
import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class LocalRenderSource implements RenderSource {

    private Logger logger = Logger.getLogger("LocalRenderSource");

    private Device device;
    private String token;
    private String address;
    private String path;
    /**
     * Stays null until setCallback is called. It is passed unchanged to castFile on each send.
     */
    private AudioCaptureImpl.RenderCallback callback = null;
    private DlnaManager server = DlnaManager.getInstance();

    public LocalRenderSource(Device device, String address, String path, String token) {
        this.device = device;
        this.token = token;
        this.address = address;
        this.path = path;
    }

    @Override
    public long getDuration(MediaNode item) {
        // Stays 0 unless the item has a source and is media. A failed read, such as missing
        // duration metadata that Long.parseLong cannot parse, is logged and also returns 0.
        long duration = 0;
        if (item.hasSource() && item.isMedia()) {
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                mmr.setDataSource(item.getFile().getPath());
                duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                logger.info("parse duration error" + e.getMessage());
            } finally {
                if (mmr != null) {
                    try {
                        // Runs in finally, so the retriever is released whether or not the read
                        // failed, and an error from release is ignored.
                        mmr.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return duration;
    }

    @Override
    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void setCallback(AudioCaptureImpl.RenderCallback callback) {
        this.callback = callback;
    }

    @Override
    public void send(MediaNode item) {
        // Uses whichever device and callback are set at the time of the call, so setDevice and
        // setCallback should come first.
        server.castFile(device, item.getFile(), callback, address, path, token);
    }

    @Override
    public void setServer(DlnaManager server) {
        this.server = server;
    }
}
