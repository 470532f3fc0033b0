/*
 * Mirrors a media item that has a local path to a device through the DLNA manager. The IP, port
 * and app id fixed at construction are passed along with it. Duration is read from the file's own
 * metadata, not from the node.
 */
package com.obtazo.swiftlink.mirror.dlna;

import android.media.MediaMetadataRetriever;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class LocalRenderSource implements IRenderSource {
    private Logger Log4j = Logger.getLogger(LocalRenderSource.class);

    private Device mDevice;
    private UpnpRender.PlayCallback mPlayCallback = null;
    private DLNAManager mDLNAManager = DLNAManager.getInstance();
    private String mIp;
    private String mPort;
    private String mAppId;

    public LocalRenderSource() {
    }

    public LocalRenderSource(Device device, String ip, String port, String appId) {
        mDevice = device;
        mAppId = appId;
        mIp = ip;
        mPort = port;
    }

    @Override
    public void setPlayCallback(UpnpRender.PlayCallback callback) {
        mPlayCallback = callback;
    }

    /**
     * Returns METADATA_KEY_DURATION in milliseconds, and only for valid audio or video nodes.
     * Every other node, and any failure (an unreadable path, or a missing tag that makes parseLong
     * receive null), yields 0.
     */
    @Override
    public long getMetaDataDuration(MediaNode node) {
        if (node.isValid() && node.isVideoAudio()) {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(node.getMediaItem().getPath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                return Long.parseLong(duration);
            } catch (Exception e) {
                Log4j.info("parse duration error" + e.getMessage());
            } finally {
                // Releases the retriever on every path, including after the return inside try. A
                // failing release is swallowed so it cannot replace the result.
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

    /**
     * Hands the raw media item, not a URL, to the manager, using whatever device and play callback
     * are set at call time.
     */
    @Override
    public void setMirror(MediaNode node) {
        mDLNAManager.mirror(mDevice, node.getMediaItem(), mPlayCallback, mIp, mPort, mAppId);
    }

    @Override
    public void setDLNAManager(DLNAManager manager) {
        mDLNAManager = manager;
    }

    @Override
    public void setDevice(Device device) {
        mDevice = device;
    }
}
