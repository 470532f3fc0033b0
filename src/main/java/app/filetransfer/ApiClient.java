/*
 * Wraps NetRequestUtil calls with identifying headers built from the application's UUID. Each
 * request helper except openStream makes one attempt with encryption off. Every header map is
 * created fresh per call, so a helper can add entries without affecting other calls. downloadFile
 * adds a Path header, which makes NetRequestUtil save the response body to a file and return its
 * absolute path instead of parsed JSON.
 */
package app.filetransfer;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.http.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiClient {

    public static NetRequestResult postJson(String path, final String jsonStr) {
        return NetRequestUtil.postString(path, ApiClient.deviceHeaders(), jsonStr, ContentType.App_Json, 1, false, false);
    }

    /**
     * Returns a new mutable map on each call, and downloadFile relies on that to add its own
     * entries. Values must stay Strings because openConnection2 casts each one.
     */
    public static Map deviceHeaders() {
        Map map = new HashMap();
        map.put("Device-Id", MirrorApplication.getInstance().getUuid());
        return map;
    }

    public static Map clientHeaders() {
        Map map = new HashMap();
        map.put("Unique-Id", MirrorApplication.getInstance().getUuid());
        map.put("Client-Version", "6.2.13.11");
        map.put("Package-Name", "com.example.screenmirror");
        return map;
    }

    public static NetRequestResult getWithDeviceHeaders(String path) {
        return NetRequestUtil.requestGet(path, ApiClient.deviceHeaders(), 1, false, false);
    }

    public static NetRequestResult postJsonBody(String path, String jsonBody) {
        return NetRequestUtil.postString(path, ApiClient.deviceHeaders(), jsonBody, ContentType.App_Json, 1, false, false);
    }

    public static NetRequestResult fetchAdsRemoteConfig() {
        return NetRequestUtil.requestGet("https://www.vendor.example/api/ads_remote_config.json", clientHeaders(), 1, false, false);
    }

    public static NetRequestResult getJsonWithDeviceHeaders(String path) {
        return NetRequestUtil.requestGet(path, ApiClient.deviceHeaders(), 1, false, false);
    }

    /**
     * openConnection2 has already connected this connection. The caller owns the returned stream
     * and must close it, and the connection itself is not disconnected here.
     */
    public static InputStream openStream(String remoteFileUrl) throws IOException {
        return NetRequestUtil.openGetConnection(remoteFileUrl, deviceHeaders()).getInputStream();
    }

    public static NetRequestResult postEmpty(String path) {
        return NetRequestUtil.postString(path, ApiClient.deviceHeaders(), null, null, 1, false, false);
    }

    public static NetRequestResult downloadFile(String url, String savePath) throws UnsupportedEncodingException {
        Map header = ApiClient.deviceHeaders();
        // A Path entry routes executeStringRequest to executeFileRequest, where it names the save
        // location; it is also sent to the server as a request header.
        header.put("Path", encodePath(savePath));
        header.put("Charset", "UTF-8");
        return NetRequestUtil.postString(url, header, null, null, 1, false, false);
    }

    /**
     * Removes line breaks and URL-encodes the path only when it contains control or non-ASCII characters.
     */
    private static String encodePath(String path) throws UnsupportedEncodingException {
        // A null path yields the literal text null instead of an exception.
        if (path == null) {
            return "null";
        }
        path = path.replace("\n", "");
        boolean needsEncoding = false;
        for (int i = 0, size = path.length(); i < size; i++) {
            char c = path.charAt(i);
            // Space (0x20) through tilde (0x7e) pass unchanged; a single tab or any character from
            // 0x7f up switches the whole path to encoding.
            if (c <= '\u001f' || c >= '\u007f') {
                needsEncoding = true;
                break;
            }
        }
        if (needsEncoding) {
            path = URLEncoder.encode(path, "UTF-8");
            // URLEncoder turns spaces into plus signs, so they are rewritten as %20; for example
            // /a/ü b becomes %2Fa%2F%C3%BC%20b, with the slashes encoded too.
            return path.replace("+", "%20");
        }
        return path;
    }


    public static NetRequestResult postEmptyJson(String path) {
        // The content type is applied only when a body is present, so with a null body it is
        // dropped and this request matches postEmpty.
        return NetRequestUtil.postString(path, ApiClient.deviceHeaders(), null, ContentType.App_Json, 1, false, false);
    }
}
