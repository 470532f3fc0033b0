/*
 * Mirrors a node addressed by URL. The URL is rewritten to a redirect address on the local media
 * server and wrapped in DIDL-Lite metadata. The URL and metadata are then sent to the device
 * through the DLNA manager. The duration is taken from the node, not probed.
 */
package com.obtazo.swiftlink.mirror.dlna;

import android.util.Pair;

import com.obtazo.lib.dlna.manager.DLNAManager;
import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class RemoteRenderSource implements IRenderSource {
    private Logger Log4j = Logger.getLogger(RemoteRenderSource.class);

    private Device mDevice;
    private UpnpRender.PlayCallback mPlayCallback = null;
    private DLNAManager mDLNAManager = DLNAManager.getInstance();

    public RemoteRenderSource() {
    }

    public RemoteRenderSource(Device device) {
        mDevice = device;
    }

    @Override
    public void setPlayCallback(UpnpRender.PlayCallback callback) {
        mPlayCallback = callback;
    }

    @Override
    public void setDLNAManager(DLNAManager manager) {
        mDLNAManager = manager;
    }

    @Override
    public void setDevice(Device device) {
        mDevice = device;
    }

    /**
     * No probing here; whatever duration the node already holds is returned.
     */
    @Override
    public long getMetaDataDuration(MediaNode node) {
        return node.getDuration();
    }

    /**
     * Always redirects, so the device fetches the media through the manager's IP rather than the
     * original URL.
     */
    @Override
    public void setMirror(MediaNode node) {
        Pair<String, String> urlAndMetadata = getUrlAndMetadata(node, true);
        mDLNAManager.mirror(mDevice, urlAndMetadata, mPlayCallback);
    }

    /**
     * produce URI and MetaData.
     * @param redirect will convert to local http protocol;
     */
    private Pair<String, String> getUrlAndMetadata(MediaNode node, boolean redirect) {
        String mimeType = node.getMimeType();
        String mediaUrl = node.getMediaUrl();

        StringBuilder mediaMeta = new StringBuilder();
        mediaMeta.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");

        // The redirect URL replaces mediaUrl before use, so both the returned pair and the res
        // element carry the rewritten address.
        if (redirect) {
            mediaUrl = mDLNAManager.getMediaServer().getRedirectHttpUrl(mDLNAManager.getIp(), mediaUrl);
        }

        String title = "YouTube";
        String playClass = "object.item.videoItem";
        String protocolInfo = "*";
        int id = 1;
        // Item id and refID are both the constant 1, and title and class are fixed, so every item
        // differs only in its res element.
        mediaMeta.append(String.format("<item id=\"%s\" parentID=\"_UNKNOWN_PARENT\" refID=\"%s\" restricted=\"1\">", id, id));
        mediaMeta.append(String.format("<dc:title>%s</dc:title><upnp:class>%s</upnp:class>", title, playClass));

        // A res element is written only for video/mp4, matched ignoring case. Any other or null
        // MIME type leaves the item with no resource, while the URL is still returned in the pair.
        // The duration attribute is the node's raw duration value, unformatted.
        if (mimeType != null && mimeType.equalsIgnoreCase("video/mp4")) {
            mediaMeta.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:%s;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>",
                    node.getDuration(),
                    mimeType,
                    protocolInfo,
                    mediaUrl
            ));
        }
        mediaMeta.append("</item></DIDL-Lite>");

        return new Pair<>(mediaUrl, mediaMeta.toString());
    }
}
