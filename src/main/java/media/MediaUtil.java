package media;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Mime types of the media files that can be cast, and the URL and DIDL-Lite metadata that a renderer
 * is handed for a local file served by the app's media server.
 */
public class MediaUtil {

    /** The mime type by the file's extension, or "" when it is not a known type. */
    public static String getMimeType(String path) {
        String type = path == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        return type == null ? "" : type;
    }

    public static boolean isSupportedMedia(File file) {
        String mime = getMimeType(file.getName());
        return mime.startsWith("video") || mime.startsWith("audio") || mime.startsWith("image");
    }

    /** The file's URL on the media server at ip:port, and the DIDL-Lite metadata describing it. */
    public static Pair<String, String> buildUrlAndMetadata(String title, String artist, File file, String ip, int port) {
        String base = "http://" + ip + ":" + port;
        String url = base + Uri.encode(file.getAbsolutePath(), "/");
        String mime = getMimeType(file.getName());
        String upnpClass = mime.startsWith("video") ? "object.item.videoItem"
                : mime.startsWith("audio") ? "object.item.audioItem.musicTrack" : "object.item.imageItem.photo";
        StringBuilder sb = new StringBuilder();
        sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" ")
                .append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">")
                .append("<item id=\"").append(file.hashCode()).append("\" parentID=\"0\" restricted=\"1\">")
                .append("<dc:title>").append(escape(TextUtils.isEmpty(title) ? file.getName() : title)).append("</dc:title>");
        if (!TextUtils.isEmpty(artist)) {
            sb.append("<upnp:artist>").append(escape(artist)).append("</upnp:artist>");
        }
        sb.append("<upnp:class>").append(upnpClass).append("</upnp:class>");
        if (mime.startsWith("audio")) {
            sb.append("<upnp:albumArtURI>").append(escape(base + "/thumbnail" + Uri.encode(file.getAbsolutePath(), "/"))).append("</upnp:albumArtURI>");
        }
        sb.append("<res protocolInfo=\"http-get:*:").append(mime)
                .append(":DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\" size=\"")
                .append(file.length()).append("\">").append(escape(url)).append("</res>")
                .append("</item></DIDL-Lite>");
        return new Pair<>(url, sb.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
