package net;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.http.ContentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ApiClient {

    /** Headers to identify the device */
    public static Map<String, String> deviceHeaders() {
        // A new map on each call, so downloadFile can add headers safely.
        Map<String, String> headers = new HashMap<>();
        headers.put("Device-Id", MirrorApplication.getInstance().getDeviceUuid());
        return headers;
    }

    /** Headers to identify the client */
    public static Map<String, String> clientHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Unique-Id", MirrorApplication.getInstance().getDeviceUuid());
        headers.put("Client-Version", "5.0.46.3");
        headers.put("Package-Name", "com.example.app");
        return headers;
    }

    /** GET a URL with device headers */
    public static NetResult getRaw(String url) {
        // One attempt, raw body, no decoding.
        return NetRequest.get(url, deviceHeaders(), 1, false, false);
    }

    /** GET a URL with device headers */
    public static NetResult fetch(String url) {
        return NetRequest.get(url, deviceHeaders(), 1, false, false);
    }

    /** POST a string body with JSON content type */
    public static NetResult postJson(String url, String query) {
        return NetRequest.postString(url, deviceHeaders(), query, ContentType.App_Json, 1, false, false);
    }

    public static InputStream openStream(String url) throws IOException {
        // openGetConnection returns null on a connection failure, which surfaces here as a
        // NullPointerException instead of an IOException.
        HttpURLConnection conn = NetRequest.openGetConnection(url, deviceHeaders());
        return conn.getInputStream();
    }

    /** POST empty body (no content type) */
    public static NetResult postEmpty(String url) {
        return NetRequest.postString(url, deviceHeaders(), null, null, 1, false, false);
    }

    /** Download file: pass local path in Path header so NetRequest saves directly to the target location */
    public static NetResult downloadFile(String url, String targetPath) throws UnsupportedEncodingException {
        Map<String, String> headers = deviceHeaders();
        headers.put("Path", encodePath(targetPath));
        headers.put("Charset", "UTF-8");
        // A null body with a null content type is allowed, because executeString reads contentType
        // only for non-empty bodies. The Path header switches it to download mode.
        return NetRequest.postString(url, headers, null, null, 1, false, false);
    }

    /**
     * Encode a local file path before placing it in the HTTP Path header.
     *
     *  1. Strip newlines.
     *  2. If the path contains any control or non-ASCII character,
     *     URL-encode the entire path as UTF-8.
     */
    private static String encodePath(String path) throws UnsupportedEncodingException {
        // A null path becomes the literal "null". Pure printable ASCII is returned as is, minus
        // "\n". Any other character encodes the whole path: "/sd/é.jpg" becomes
        // "%2Fsd%2F%C3%A9.jpg". A "\r" is not stripped, but it triggers encoding.
        String s;
        if (path == null)
            return "null";
        s = path;

        // Strip newlines
        s = s.replace("\n", "");

        // Check for any character outside printable ASCII range (0x20–0x7E).
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch <= 0x1F || ch >= 0x7F) {
                s = URLEncoder.encode(s, "UTF-8");
                // URLEncoder turns a space into "+". A literal "+" is already "%2B", so only
                // spaces change here.
                s = s.replace("+", "%20");   // spaces → %20
                break;
            }
        }

        return s;
    }

    /** POST empty body with JSON content type */
    public static NetResult postJsonEmpty(String url) {
        return NetRequest.postString(url, deviceHeaders(), null, ContentType.App_Json, 1, false, false);
    }
}
