/*
 * Sends a remote item to a DLNA device by building DIDL-Lite metadata around its URL and handing
 * the URL and XML to DlnaManager.setMediaUri. The URL is routed through the server's proxy first.
 * The duration is taken from the item as given.
 */
package render;

import android.util.Pair;

import com.obtazo.swiftlink.mirror.ui.tvplay.MediaNode;
import dlna.DlnaManager;
import org.apache.log4j.Logger;
import org.jupnp.model.meta.Device;

public class RemoteRenderSource implements RenderSource {

    private Logger logger = Logger.getLogger("RemoteRenderSource");

    private Device device;
    private AudioCaptureImpl.RenderCallback callback = null;
    private DlnaManager server = DlnaManager.getInstance();

    public RemoteRenderSource() {

    }

    public RemoteRenderSource(Device device) {
        this.device = device;
    }

    /**
     * Returns the URL actually sent, which is the proxy URL when needProxy is set, paired with the
     * XML. The id and refID are always 1, and the title and class are fixed strings.
     */
    private Pair<String, String> buildDidl(MediaNode item , boolean needProxy) {
        String mime = item.getMimeType();
        String url = item.getUrl();
        StringBuilder xml = new StringBuilder();
        xml.append("<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\">");
        if (needProxy) {
            // The proxy URL is built from the server's local IP and the original item URL.
            url = server.getServer().getProxyUrl(server.getLocalIp(), url);
        }
        xml.append(String.format("<item id=\"%s\" parentID=\"_UNKNOWN_PARENT\" refID=\"%s\" restricted=\"1\">", 1,1));
        xml.append(String.format("<dc:title>%s</dc:title><upnp:class>%s</upnp:class>", "YouTube", "object.item.videoItem"));
        // Only video/mp4, matched ignoring case, gets a res element carrying the duration, MIME
        // type and URL. Any other type yields an item with no res element.
        if (mime != null && mime.equalsIgnoreCase("video/mp4")) {
            xml.append(String.format("<res duration=\"%s\" protocolInfo=\"http-get:*:%s:%s;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\">%s</res>", item.getDuration(), mime, "*", url));
        }
        xml.append("</item></DIDL-Lite>");
        return new Pair<String, String>(url,xml.toString());
    }
    @Override
    public void send(MediaNode item) {
        // send always asks for the proxied URL.
        Pair<String, String> xml = buildDidl(item, true);
        server.setMediaUri(device,xml,callback);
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
    public void setServer(DlnaManager server) {
        this.server = server;
    }

    @Override
    public long getDuration(MediaNode item) {
        return item.getDuration();
    }

}
