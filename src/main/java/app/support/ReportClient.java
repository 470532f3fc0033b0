/*
 * Posts JSON bodies through one lazily created OkHttp client with 15-second connect, read and
 * write timeouts. sendReport turns an optional raw header line into Headers. getInstance then
 * supplies the shared client, whose postRequest runs the call synchronously on the calling thread.
 */
package app.support;

import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ReportClient {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed client
     * to other threads.
     */
    private static volatile ReportClient instance = null;
    private OkHttpClient client;
    public static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private ReportClient() {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        TimeUnit timeUnit = TimeUnit.SECONDS;
        this.client = builder.connectTimeout(15L, timeUnit).readTimeout(15L, timeUnit).writeTimeout(15L, timeUnit).build();
    }

    private Response postRequest(String url, Headers headers, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        Request request = new Request.Builder().headers(headers).url(url).post(body).build();
        // execute blocks until the response arrives; the caller receives the open Response and
        // must close it.
        return this.client.newCall(request).execute();
    }

    public static ReportClient getInstance() {
        if (instance == null) {
            synchronized (ReportClient.class) {
                if (instance == null) {
                    instance = new ReportClient();
                }
            }
        }
        return instance;
    }

    public static Response sendReport(String url, String headerLine, String json) throws IOException {
        Headers.Builder builder = new Headers.Builder();
        // This is skipped when headerLine is null or empty, so only the JSON body is sent.
        if (!TextUtils.isEmpty(headerLine)) {
            // Headers.Builder.add expects a single "Name: value" line and throws
            // IllegalArgumentException when the line has no colon.
            builder.add(headerLine);
        }
        return getInstance().postRequest(url, builder.build(), json);
    }
}
