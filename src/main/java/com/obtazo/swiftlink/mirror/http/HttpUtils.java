/*
 * Static HttpURLConnection helpers. openConnection configures and sends a request. getResponse
 * then reads the body as text, or getFileDataResponse streams it to a local file. Both close the
 * stream and disconnect, so each connection is read once. Header helpers flatten HttpURLConnection
 * or OkHttp headers into insertion-ordered maps. getDefaultHeader builds the identifying headers
 * that getNewVersionInfo sends with its version-check GET, whose JSON result becomes a
 * NewVersionInfo.
 */
package com.obtazo.swiftlink.mirror.http;

import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.digitalgallery.GetRemoFileDataTask;
import com.obtazo.swiftlink.mirror.entity.NewVersionInfo;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

public class HttpUtils {
    /**
     * Lines are read as UTF-8 and joined without separators, so a body of "a\nb" comes back as
     * "ab". The finally block closes the stream and disconnects even when reading throws.
     */
    public static String getResponse(HttpURLConnection conn) throws IOException{
        InputStream inputStream = conn.getInputStream();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            inputStream.close();
            conn.disconnect();
        }
    }
    public static ResponseResult getFileDataResponse(HttpURLConnection conn, String filepath) throws IOException {
        InputStream inputStream = conn.getInputStream();

        BufferedInputStream bis = new BufferedInputStream(inputStream);
        // The mapping is keyed by the decoded path, so "a%20b.jpg" is looked up as "a b.jpg".
        // Without an entry, the raw filepath is used.
        String filePathUrl = URLDecoder.decode(filepath,"UTF-8");
        File localfile = new File(
                GetRemoFileDataTask.onLinePathToLocalPath.get(filePathUrl) != null
                ? GetRemoFileDataTask.onLinePathToLocalPath.get(filePathUrl): filepath);
        // Removing the entry means a later download of the same path writes to filepath unless it
        // is registered again.
        GetRemoFileDataTask.onLinePathToLocalPath.remove(filePathUrl);
        // A creation failure is only logged; FileOutputStream below then creates the file itself
        // or throws.
        if (!localfile.exists()){
            try {
                localfile.createNewFile();
            } catch (IOException e) {
                Log.e(" getFileDataResponse: ",e.toString() );
            }
        }

        FileOutputStream fos = null;
        try {
            // Passing false truncates earlier content, so a repeat download overwrites rather than
            // extends the file.
            fos = new FileOutputStream(localfile, false);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            byte[] b = new byte[1024];
            int len;
            // Copies in 1024-byte chunks, so a 2500-byte body takes reads of 1024, 1024 and 452.
            while ((len = bis.read(b)) != -1) {

                bos.write(b, 0, len);
                bos.flush();
            }

            bos.close();
        } finally {
            if (fos != null) {
                fos.close();
            }
            bis.close();

            inputStream.close();
            conn.disconnect();
        }

        // Passes 0 and the absolute path to ResponseResult, with null in place of the path if the
        // file is missing.
        if (!localfile.exists()){
         return new ResponseResult(0,null,null);
        }

        return new ResponseResult(0,null,localfile.getAbsolutePath());
    }
    /**
     * timeOut is in milliseconds and bounds both connect and read. A body is written only when
     * data is non-empty, dataLength is positive and offset lies inside the array. For example, 10
     * bytes with offset 2 and length 8 writes bytes 2 to 9.
     */
    public static HttpURLConnection openConnection(String strUrl, Map<String, String> headers, byte[] data, int offset, int dataLength, String method, int timeOut) throws IOException {
        HttpURLConnection conn = null;
        URL url = new URL(strUrl);
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        conn.setConnectTimeout(timeOut);
        conn.setReadTimeout(timeOut);
        conn.setInstanceFollowRedirects(false);// 不自动跟随重定向，3xx 响应需要手动处理
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        if (data != null && data.length > 0 && dataLength > 0 && offset >= 0 && offset < data.length) {
            conn.setDoOutput(true);
            // Content-Length comes from dataLength, not data.length, so it matches the slice
            // written.
            conn.setRequestProperty("Content-Length", String.valueOf(dataLength));
            OutputStream os = conn.getOutputStream();
            os.write(data, offset, dataLength);//写请求体输入
            os.flush();
            os.close();
        }
        // After a body write the connection is already open and this call is ignored. For requests
        // without a body, this call opens the connection.
        conn.connect();
        return conn;
    }
    /**
     * Walks fields by index until getHeaderField returns null. Index 0 is the status line, whose
     * key is null, so the map can hold a null key. Repeated names keep only the last value.
     */
    public static Map<String, String> getHttpResponseHeader(HttpURLConnection http) throws UnsupportedEncodingException {

        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int i = 0; ; i++) {
            String headerField = http.getHeaderField(i);//获取字段值

            if (headerField == null) {
                break;
            }
            header.put(http.getHeaderFieldKey(i), headerField);
        }
        return header;
    }

    /**
     * Repeated header names collapse to their last value, since put replaces the earlier entry
     * while keeping its position.
     */
    public static Map<String, String> getOkHttpResponseHeader(Response response) {

        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int i = 0; i<response.headers().size(); i++) {

            header.put(response.headers().name(i),response.headers().value(i));
        }
        return header;
    }

    /**
     * A new mutable map is built on each call, so callers such as getNewVersionInfo can add
     * headers without affecting other requests.
     */
    public static Map<String, String> getDefaultHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Unique-Id", MirrorApplication.getInstance().getDeviceUuid());
        header.put("Client-Version", "5.0.29.1");

        header.put("Package-Name", "com.obtazo.swiftlink.mirror");

        return header;
    }

    public static NewVersionInfo getNewVersionInfo() {
        Map<String, String> header = getDefaultHeader();
        // Builds the tag as language-country, such as "en-US"; a locale without a country gives
        // "en-".
        header.put("accept-language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        NetRequestResult result = NetRequestUtil.executeGetRequest("https://www.mirrorapp.example/api/release/android-phone/config2023",
                header,
                1,
                false,
                false);

        // Parses only when the request succeeded, a response exists, its code is 0 and JSON is
        // present. Every other case returns null.
        if (result.mNetErrorCode == NetRequestError.Ok &&
                result.mServerResponse != null &&
                result.mServerResponse.mCode == 0 &&
                result.mServerResponse.mJsonResult != null) {
            return JsonUtils.fromJson(result.mServerResponse.mJsonResult, NewVersionInfo.class);
        }

        return null;
    }


}
