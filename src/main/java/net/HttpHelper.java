/*
 * Builds HTTP requests and reads their responses for the network layer. NetRequest opens every
 * connection through openConnection. It then hands a 200 response either to readResponseBody for
 * text or to downloadToFile for a file on disk. Both of those close the input stream and
 * disconnect, so a connection serves one response only. fetchNewVersionInfo is a synchronous
 * caller that runs the whole flow through NetRequest.get and then parses the JSON.
 */
package net;

import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.digitalgallery.GetRemoFileDataTask;
import com.obtazo.swiftlink.mirror.entity.NewVersionInfo;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.ResponseResult;
import com.obtazo.swiftlink.mirror.util.JsonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HttpHelper {

    /**
     * A new HashMap is built on each call, so callers can add keys without touching other
     * requests.
     */
    public static Map<String, String> commonHeaders(){
        Map<String, String> headers = new HashMap<>();
        headers.put("Unique-Id", MirrorApplication.getInstance().getDeviceUuid());
        headers.put("Client-Version", "5.0.46.3");
        headers.put("Package-Name", "com.example.app");
        return headers;
    }

    /** GET app version info from server (synchronous) */
    public static NewVersionInfo fetchNewVersionInfo() {
        Map<String, String> headers = commonHeaders();
        // Joins language and country with a hyphen, for example "en" and "US" give "en-US". An
        // empty country gives "en-".
        headers.put("accept-language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        // Makes a single attempt, with no string-response handling and no decryption of the body.
        NetResult result = NetRequest.get("https://updates.example/api/release/android-phone/config2023", headers, 1, false, false);
        // Returns null when the transport fails, when no API result was built, or when the API
        // code is not 0.
        if (result.error != NetRequestError.Ok || result.result == null || result.result.mCode != 0) {
            return null;
        }
        String jsonResult = result.result.mJsonResult;
        if (jsonResult == null) return null;
        return JsonUtils.fromJson(jsonResult, NewVersionInfo.class);
    }

    public static ResponseResult downloadToFile(HttpURLConnection connection, String path) throws IOException {
        InputStream in = connection.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(in);
        // The path may arrive URL-encoded from the Path header, so its decoded form is the key for
        // the lookup below.
        String decodedPath = URLDecoder.decode(path, "UTF-8");

        // Uses the local path mapped to the decoded key if one exists. Otherwise it uses the path
        // exactly as passed in, still encoded.
        File file = new File(GetRemoFileDataTask.onLinePathToLocalPath.get(decodedPath) != null ? GetRemoFileDataTask.onLinePathToLocalPath.get(decodedPath) : path);
        // Removing the entry means each mapping serves one download only.
        GetRemoFileDataTask.onLinePathToLocalPath.remove(decodedPath);
        if (!file.exists()) {
            try {
                // A failure here is only logged, and the FileOutputStream below then creates the
                // file or throws.
                file.createNewFile();
            } catch (IOException e) {
                Log.e(" getFileDataResponse: ", e.toString());
            }
        }
        FileOutputStream out = null;
        try {
            // Opening with append set to false truncates any existing file before writing.
            out = new FileOutputStream(file, false);
            BufferedOutputStream bos = new BufferedOutputStream(out);

            byte b[] = new byte[1024];
            int bytesWritten;
            while ((bytesWritten = bis.read(b)) != -1) {
                bos.write(b, 0, bytesWritten);
                // Flushes after every chunk of up to 1024 bytes, so data reaches the file as it
                // streams.
                bos.flush();
            }
            bos.close();
        } finally {
            if (out != null) {
                out.close();
            }
            bis.close();
            in.close();
            connection.disconnect();
        }

        // The code is always 0. The result is the absolute file path, or null if the file does not
        // exist after writing.
        if (!file.exists()) {
            return new ResponseResult(0, null, null);
        } else {
            return new ResponseResult(0, null, file.getAbsolutePath());
        }
    }

    /**
     * timeoutMs is used for both the connect and the read timeout, in milliseconds. Redirects
     * are not followed, so a 3xx reaches the caller as a non-200 code.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers,
                                                    byte[] body, int offset, int length,
                                                    String requestMethod, int timeoutMs) throws IOException {
        URL urlObj = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        conn.setRequestMethod(requestMethod);
        conn.setUseCaches(false);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setInstanceFollowRedirects(false);

        // Each header becomes a request property. A later call with the same key replaces the
        // earlier value.
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }

        // A body is written only when 0 <= offset < body.length. write(body, offset, length) also
        // needs offset + length <= body.length, or it throws IndexOutOfBoundsException.
        // Content-Length is always length.
        if (body != null && body.length > 0 && length > 0 && offset >= 0 && offset < body.length) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", String.valueOf(length));
            OutputStream out = conn.getOutputStream();
            out.write(body, offset, length);
            out.flush();
            out.close();
        }

        // Connects before returning, so callers can read the response code at once.
        conn.connect();
        return conn;
    }

    public static String readResponseBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so a multi-line body is joined with nothing between
            // lines. For example, "{\n\"a\":1\n}" becomes "{\"a\":1}".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            // Closing the stream and disconnecting here means the connection cannot be read again
            // after this returns.
            in.close();
            connection.disconnect();
        }
    }
}
