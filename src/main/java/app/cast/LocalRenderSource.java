/*
 * Casts a local file to a UPnP device through DlnaManager's castToRoku, always sending the title,
 * artist and album given to the constructor rather than the item's own. The playback callback set
 * by setListener is passed along with each load. Duration is read from the file's own metadata, in
 * milliseconds.
 */
package app.cast;

import android.media.MediaMetadataRetriever;

import app.remote.MediaNode;

import dlna.DlnaManager;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class LocalRenderSource implements RenderSource {
    private Logger logger = Logger.getLogger("LocalRenderSource");
    private Device device;
    private UpnpRenderer.PlayCallback listener = null;
    private DlnaManager manager = DlnaManager.getInstance();
    private String title;
    private String artist;
    private String album;


    public LocalRenderSource(Device device, String title, String artist, String album) {
        this.device = device;
        this.album = album;
        this.title = title;
        this.artist = artist;
    }

    @Override
    public void setListener(UpnpRenderer.PlayCallback listener) {
        this.listener = listener;
    }

    @Override
    public void load(MediaNode item) {
        manager.castToRoku(device, item.getFile(), listener, title, artist, album);
    }

    @Override
    public long getDuration(MediaNode item) {
        // Returns 0 for an unavailable item or one that is not audio or video. It also returns 0
        // when reading fails, including when the duration key is missing and Long.parseLong gets
        // null.
        if (item.isAvailable() && item.isAudioOrVideo()) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(item.getFile().getPath());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return Long.parseLong(time);
            } catch (Exception e) {
                logger.info("parse duration error" + e.getMessage());
            } finally {
                // The retriever is released on every path, and a failure to release is ignored.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return 0;
    }
}
