/*
 * Low-level HTTP helpers: openConnection2 configures a request, writes any body and connects. One
 * of the two readers then drains the response into a string or into a file. Both readers close the
 * input stream and disconnect before returning, so a connection can be read only once, by one of
 * them.
 */
package app.filetransfer;

import android.util.Log;

import com.obtazo.swiftlink.mirror.digitalgallery.GetRemoFileDataTask;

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
import java.util.Map;
import java.util.Set;

// 负责下载数据
public abstract class HttpUtil {
    /**
     * Saves a 200 response body to disk and returns a ResponseResult with code 0 and the absolute
     * path in result and rawResponse, or ResponseResult(null) if the file is missing afterwards.
     * savePath is the Path header text, which may be URL-encoded.
     */
    public static ResponseResult saveResponseToFile(HttpURLConnection conn, String savePath) throws IOException {
        InputStream input = conn.getInputStream();
        BufferedInputStream bufferedInput = new BufferedInputStream(input);
        String rawPath = savePath;
        // URLDecoder turns plus signs into spaces, so literal plus signs are parked behind a
        // placeholder and restored after decoding. Example: a+b%20c becomes a[_a_d_d_]b%20c,
        // decodes to a[_a_d_d_]b c, and ends as a+b c.
        String escapedPath = savePath.replace("+", "[_a_d_d_]");
        savePath = URLDecoder.decode(escapedPath, "UTF-8");
        savePath = savePath.replace("[_a_d_d_]", "+");
        // The decoded path is looked up in GetRemoFileDataTask.onLinePathToLocalPath. With no
        // entry, the undecoded header text is used as the file path.
        File f = new File(GetRemoFileDataTask.onLinePathToLocalPath.get(savePath) != null ? GetRemoFileDataTask.onLinePathToLocalPath.get(savePath) : rawPath);
        GetRemoFileDataTask.onLinePathToLocalPath.remove(savePath);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                Log.e(" getFileDataResponse: ", e.toString());
            }
        }
        FileOutputStream out = null;
        try {
            // Opened without append, so an existing file is truncated. A createNewFile failure
            // above is only logged and surfaces here if the file still cannot be opened.
            out = new FileOutputStream(f, false);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(out);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = bufferedInput.read(buffer)) != -1) {
                bufferedOutput.write(buffer, 0, len);
                bufferedOutput.flush();
            }
            bufferedOutput.close();
        } finally {
            if (out != null) {
                out.close();
            }
            bufferedInput.close();
            input.close();
            conn.disconnect();
        }
        if (!f.exists()) {
            return new ResponseResult(null);
        } else {
            return new ResponseResult(0, null, f.getAbsolutePath());
        }
    }


    /**
     * Reads the whole body as UTF-8, whatever charset the server declares. readLine drops line
     * breaks, so a body of {, a newline and } comes back as {}.
     */
    public static String readResponseBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
            String line;
            StringBuilder body = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            return body.toString();
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    /**
     * Connect and read share timeOutMs, caching is off, and redirects are not followed, so a 3xx
     * status reaches the caller unchanged. Header keys and values are cast to String, so a
     * non-String value throws ClassCastException.
     */
    public static HttpURLConnection openConnection2(String url, Map propertyMap, byte buf[], int offset, int len, String requestMethod, int timeOutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
        conn.setRequestMethod(requestMethod);
        conn.setUseCaches(false);
        conn.setConnectTimeout(timeOutMs);
        conn.setReadTimeout(timeOutMs);
        conn.setInstanceFollowRedirects(false);
        if (propertyMap != null && !propertyMap.isEmpty()) {
            Set<String> keys = propertyMap.keySet();
            for (String key : keys) {
                String value = (String) propertyMap.get(key);
                conn.setRequestProperty(key, value);
            }
        }
        // A body is written only for a non-empty array with len above 0 and offset inside it;
        // offset+len must still fit the array or write throws IndexOutOfBoundsException.
        // getOutputStream already opens the connection, so the connect call below matters only for
        // requests without a body.
        if (buf != null && buf.length > 0 && len > 0 && offset >= 0 && offset < buf.length) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Length", String.valueOf(len));
            OutputStream os = conn.getOutputStream();
            os.write(buf, offset, len);
            os.flush();
            os.close();
        }
        conn.connect();
        return conn;
    }
}
