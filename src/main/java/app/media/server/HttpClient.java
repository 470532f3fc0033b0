/*
 * Wraps one shared OkHttp client with 15-second connect, read and write timeouts, and exposes
 * static helpers for blocking GET and JSON POST calls. The static get and post turn their header
 * arguments into an OkHttp Headers object, fetch the lazily built singleton and run the call on
 * the calling thread. The returned Response is still open, so the caller reads and closes it.
 */
package app.media.server;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    private OkHttpClient client;
    public static MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");


    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed client
     * to other threads.
     */
    private volatile static HttpClient instance;

    private HttpClient() {
        client = new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    private Response executeGet(String url, Headers headers) throws IOException {

        Request request = new Request.Builder()
                .headers(headers)
                .url(url)
                .build();

        Call call = client.newCall(request);
        return call.execute();
    }

    private Response executePost(String url, Headers headers, String data) throws IOException {

        // The body is always sent with the JSON media type, whatever data holds.
        RequestBody body = RequestBody.create(JSON_TYPE, data);
        Request request = new Request.Builder()
                .headers(headers)
                .url(url)
                .post(body)
                .build();

        Call call = client.newCall(request);
        return call.execute();
    }

    public static HttpClient getInstance() {
        if (null == instance) {
            synchronized (HttpClient.class) {
                if (null == instance) {
                    instance = new HttpClient();
                }
            }
        }

        return instance;
    }

    public static Response get(String url, HashMap<String, String> headers) throws IOException {
        Headers.Builder builder = new Headers.Builder();

        if (null != headers) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Each entry becomes a "name:value" line; OkHttp splits the line at the first
                // colon, so a key containing a colon would be split there.
                builder.add(entry.getKey() + ":" + entry.getValue());
            }
        }

        return HttpClient.getInstance().executeGet(url, builder.build());
    }

    public static Response post(String url, String cookie, String data) throws IOException {
        Headers.Builder builder = new Headers.Builder();

        if (!TextUtils.isEmpty(cookie)) {
            // The cookie argument is added as a whole header line, so it must already have the
            // form "Name: value".
            builder.add(cookie);
        }

        return HttpClient.getInstance().executePost(url, builder.build(), data);
    }
}
