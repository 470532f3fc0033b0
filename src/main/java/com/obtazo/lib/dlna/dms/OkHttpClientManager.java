/*
 * Wraps one lazily created OkHttpClient with 15-second connect, read and write timeouts behind
 * static helpers for blocking GET and JSON POST requests. Each helper turns its header input into
 * Headers and passes it to _getSync or _postSync, which run the call on the calling thread.
 */
package com.obtazo.lib.dlna.dms;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpClientManager {


    public static MediaType MEDIATYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads, and the lock makes creation happen once.
     */
    private static   volatile OkHttpClientManager instance;

    public static OkHttpClientManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientManager.class) {
                if (instance == null) {
                    instance = new OkHttpClientManager();
                }
            }
        }

        return instance;
    }

    private OkHttpClient m_OkHttpClient;

    private OkHttpClientManager() {
        m_OkHttpClient = new OkHttpClient();

        // newBuilder copies the first client's settings and shares its pools, and the built client
        // with the timeouts replaces it.
        m_OkHttpClient = m_OkHttpClient.newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();


    }

    public static Response getSync(String url, String kvs) throws IOException {
        Headers.Builder sb = new Headers.Builder();
        if (!TextUtils.isEmpty(kvs))
            sb.add(kvs);
        return getInstance()._getSync(url, sb.build());
    }

    /**
     * Each map entry becomes a "key:value" header line. Returns the body read fully as a string,
     * which also closes it, or null when there is no body.
     */
    public static String getSync(String url, HashMap<String, String> pairs) throws IOException {
        Headers.Builder sb = new Headers.Builder();
        if(pairs != null) {
            Iterator<Map.Entry<String, String>> iterator = pairs.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sb.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        Response response = getInstance()._getSync(url, sb.build());
        if(response != null && response.body() != null) {
            return response.body().string();
        }
        return null;
    }

    /**
     * Builds the same headers as the string variant, but returns the Response unread, so the
     * caller must close it.
     */
    public static Response getRawSync(String url, HashMap<String, String> pairs) throws IOException {
        Headers.Builder sb = new Headers.Builder();
        if(pairs != null) {
            Iterator<Map.Entry<String, String>> iterator = pairs.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sb.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        return getInstance()._getSync(url, sb.build());
    }


    /**
     * Posts paramString as a JSON body, with one optional raw header line in kvs.
     */
    public static Response postSync(String url, String kvs, String paramString) throws IOException {
        Headers.Builder sb = new Headers.Builder();
        if (!TextUtils.isEmpty(kvs))
            sb.add(kvs);
        return getInstance()._postSync(url, sb.build(), paramString);
    }


    private Response _getSync(String url, Headers headers) throws IOException {
        final Request request = new Request.Builder().headers(headers)
                .url(url)
                .build();
        Call call = m_OkHttpClient.newCall(request);
        // Blocks until the response headers arrive, or until a timeout raises IOException. HTTP
        // error statuses come back as a Response rather than being thrown.
        return call.execute();

    }

    private Response _postSync(String url, Headers headers, String paramString) throws IOException {
        RequestBody body = RequestBody.create(MEDIATYPE_JSON, paramString);
        Request request = new Request.Builder()
                .headers(headers)
                .url(url)
                .post(body)
                .build();
        Response response = m_OkHttpClient.newCall(request).execute();

        return response;
    }
}
