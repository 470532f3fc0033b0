/*
 * Sends an item's URL to a UPnP device through DlnaManager.mirrorUrl, along with DIDL-Lite
 * metadata built here. load always uses mirror mode, so the URL is first rewritten into a redirect
 * through the local HTTP server. The duration is the item's own value.
 */
package app.cast;

import android.util.Pair;

import app.remote.MediaNode;

import dlna.DlnaManager;

import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class RemoteRenderSource implements RenderSource {
    private Device device;
    private DlnaManager manager;
    private UpnpRenderer.PlayCallback listener = null;
    private Logger logger = Logger.getLogger("RemoteRenderSource");

    public RemoteRenderSource(Device device) {
        this.manager = DlnaManager.getInstance();
        this.device = device;
    }

    /**
     * Returns the possibly rewritten URL paired with the XML. The item always gets id and refID 1,
     * a fixed default title and the video item class.
     */
    private Pair buildDidlMetadata(MediaNode item, boolean mirror) {
        String mime = item.getMimeType();
        String url = item.getUrl();
        StringBuilder sb = new StringBuilder();
        String defaultTitle = "YouTube";
        String upnpClass = "object.item.videoItem";
        sb.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" " +
                "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" " +
                "xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
        if (mirror) {
            // the media server may not run yet when a stream is the first thing cast
            manager.startHttpServer();
            // The redirect is built from this device's IP address, so the receiver fetches through
            // the local server and not from the original URL.
            url = manager.getHttpServer().getRedirectHttpUrl(manager.getIpAddress(), url);
        }

        sb.append(String.format("<item id=\"%s\" parentID=\"_UNKNOWN_PARENT\" refID=\"%s\" restricted=\"1\">",
                1, 1));
        sb.append(String.format("<dc:title>%s</dc:title><upnp:class>%s</upnp:class>",
                defaultTitle, upnpClass));

        // A res element with duration and DLNA protocolInfo is written only for video/mp4. Any
        // other MIME type produces an item with no res element.
        if (mime != null && mime.equalsIgnoreCase("video/mp4")) {
            sb.append(String.format("<res duration=\"%s\" " +
                            "protocolInfo=\"http-get:*:%s:%s;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA" +
                            ".ORG_FLAGS=01700000000000000000000000000000\">%s</res>", item.getDuration(),
                    mime, "*", url));
        }

        sb.append("</item></DIDL-Lite>");

        return new Pair<>(url, sb.toString());
    }

    @Override
    public void setListener(UpnpRenderer.PlayCallback listener) {
        this.listener = listener;
    }

    @Override
    public void load(MediaNode item) {
        Pair<String, String> pair = buildDidlMetadata(item, true);
        manager.mirrorUrl(device, pair, listener);
    }

    @Override
    public long getDuration(MediaNode item) {
        return item.getDuration();
    }
}
