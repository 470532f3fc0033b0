/*
 * Small helpers that copy an OkHttp response's headers into an ordered map and read a whole
 * HttpURLConnection body as UTF-8 text.
 */
package app.media.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

public class HttpUtils {
    public static Map<String, String> headersOf(Response response) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < response.headers().size(); i++) {
            // The map keeps header order, but a repeated header name keeps only its last value.
            result.put(response.headers().name(i), response.headers().value(i));
        }

        return result;
    }

    public static String readBody(HttpURLConnection conn) throws IOException {
        InputStream inputStream = conn.getInputStream();
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            String line;
            while (null != (line = reader.readLine())) {
                // Line breaks are dropped, so a multi-line body comes back as one joined string.
                builder.append(line);
            }
        } finally {
            // The stream is closed and the connection disconnected even when reading throws.
            inputStream.close();
            conn.disconnect();
        }
        return builder.toString();
    }
}
