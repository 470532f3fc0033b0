/*
 * Runs GET, POST and PUT requests through HttpUtils with retries, optional AES encryption of
 * string bodies and decryption of response bodies, and maps each outcome to a NetRequestError
 * inside a NetRequestResult. Each public method picks the HTTP verb by wrapping get, post or put
 * in an anonymous RequestExecutor. It then hands that executor to one of three loops:
 * executeRequest parses a JSON envelope, executeSerialRequest returns the raw body, and
 * executeFileRequest handles downloads named by a Path header. String bodies first pass through
 * executeStringRequest, which encodes the content, adds headers to the caller's map and routes by
 * the Path header. The Async variants run the same synchronous call inside a NetRequestTask and
 * report to a NetRequestListener. In every loop, any HTTP response ends the attempts, so only
 * thrown exceptions cause a retry.
 */
package com.obtazo.swiftlink.mirror.http;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class NetRequestUtil {
    /**
     * Default timeout, 10 * 1000, passed to HttpUtils.openConnection by the overloads that take no
     * timeout argument.
     */
    private static final int HTTP_TIMEOUT = 10 * 1000;
    /**
     * Keys of the JSON envelope that executeRequest looks for; all three must be present for the
     * body to be split into code, message and result.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_MSG = "msg";
    private static final String KEY_RESULT = "result";

    private static final Logger LOGGER = Logger.getLogger(NetRequestUtil.class);

    /**
     * Keeps the retry loops independent of the HTTP verb: the loop calls the supplied executor
     * once per attempt with the same arguments, and the executor decides whether to GET, POST or
     * PUT.
     */
    private interface RequestExecutor {
        HttpURLConnection executeRequest(String url, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException;
    }

    /**
     * Opens a GET connection with the default timeout and no retry. On IOException the error is
     * logged and null is returned, so callers get either an open connection or null, not an
     * exception.
     */
    public static HttpURLConnection openGetConnection(String url, Map<String, String> headers) {
        try {
            return get(url, headers, HTTP_TIMEOUT);
        } catch (IOException e) {
            LOGGER.error("openGetConnection:"+ e.toString());
        }

        return null;
    }

    /**
     * Uses the default timeout; the result carries the parsed JSON envelope described at
     * executeRequest.
     */
    public static NetRequestResult executeGetRequest(String url, Map<String, String> headers, int tryCount, boolean showToast, boolean isEncryption) {
        return executeGetRequest(url, headers, tryCount, showToast, isEncryption, HTTP_TIMEOUT);
    }

    /**
     * Same request as executeGetRequest, but through executeSerialRequest, which returns the
     * decrypted body unparsed as the result text with code 0.
     */
    public static NetRequestResult executeSerialGetRequest(String url, Map<String, String> headers, int tryCount, boolean showToast, boolean isEncryption) {
        return executeSerialGetRequest(url, headers, tryCount, showToast, isEncryption, HTTP_TIMEOUT);
    }

    /**
     * GET sends no body, so the executor ignores the data arguments and null, 0, 0 are passed for
     * them.
     */
    public static NetRequestResult executeGetRequest(String url, Map<String, String> headers, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        return executeRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return get(curUrl, curHeaders, timeout);
            }
        }, url, headers, null, 0, 0, tryCount, showToast, isEncryption, timeout);
    }

    public static NetRequestResult executeSerialGetRequest(String url, Map<String, String> headers, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        return executeSerialRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return get(curUrl, curHeaders, timeout);
            }
        }, url, headers, null, 0, 0, tryCount, showToast, isEncryption, timeout);
    }

    /**
     * Unlike the other async methods, the listener is called inside doInBackground, on whatever
     * thread NetRequestTask runs that in, and onPostExecute does nothing. The listener gets the
     * same result object that doInBackground returns.
     */
    public static void executeGetRequestAsync(final String url, final Map<String, String> headerMap, final int tryCount, final boolean showToast, final boolean isEncryption, final NetRequestListener listener) {
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                NetRequestResult result = executeGetRequest(url, headerMap, tryCount, showToast, isEncryption);
                if (listener != null) {
                    listener.onNetRequestResult(result);
                }
                return result;
            }

            @Override
            protected void onPostExecute(NetRequestResult result) {
            }
        }.executeTask();
    }

    /**
     * The executor posts the whole data array from index 0 and ignores offset and length;
     * executeStringRequest sets those to 0 and the array length anyway.
     */
    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, String content, ContentType contentType, int tryCount, boolean showToast, boolean isEncryption) {
        return executeStringRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return post(curUrl, curHeaders, data, 0, data != null ? data.length : 0, timeout);
            }
        }, url, headers, content, contentType, tryCount, showToast, isEncryption, HTTP_TIMEOUT);
    }

    /**
     * Same as the previous overload, with a caller-given timeout.
     */
    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, String content, ContentType contentType, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        return executeStringRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return post(curUrl, curHeaders, data, 0, data != null ? data.length : 0, timeout);
            }
        }, url, headers, content, contentType, tryCount, showToast, isEncryption, timeout);
    }

    /**
     * Sends the given slice of data as is: isEncryption is not applied to these bytes and only
     * controls decryption of the response body.
     */
    public static NetRequestResult executePostRequest(String url, Map<String, String> headers, byte[] data, int offset, int length, int tryCount, boolean showToast, boolean isEncryption) {
        return executeByteArrayRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return post(curUrl, curHeaders, data, offset, length, timeout);
            }
        }, url, headers, data, offset, length, tryCount, showToast, isEncryption, HTTP_TIMEOUT);
    }

    /**
     * Runs the string executePostRequest in a NetRequestTask and passes the result to the listener
     * in onPostExecute; with a null listener the result is dropped.
     */
    public static void executePostRequestAsync(final String url, final Map<String, String> headerMap, final String content, final ContentType contentType, final int tryCount, final boolean showToast, final boolean isEncryption, final NetRequestListener listener) {
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePostRequest(url, headerMap, content, contentType, tryCount, showToast, isEncryption);
            }

            @Override
            protected void onPostExecute(NetRequestResult result) {
                if (listener != null) {
                    listener.onNetRequestResult(result);
                }
            }
        }.executeTask();
    }

    /**
     * The parameter order here is content, tryCount, offset, length; the call below reorders it to
     * offset, length, tryCount as executePostRequest expects.
     */
    public static void executePostRequestAsync(final String url, final Map<String, String> headerMap, final byte[] content, final int tryCount, final int offset, final int length, final boolean showToast, final boolean isEncryption, final NetRequestListener listener) {
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePostRequest(url, headerMap, content, offset, length, tryCount, showToast, isEncryption);
            }

            @Override
            protected void onPostExecute(NetRequestResult result) {
                if (listener != null) {
                    listener.onNetRequestResult(result);
                }
            }
        }.executeTask();
    }

    /**
     * PUT counterpart of the string POST. Because it also goes through executeStringRequest, a
     * Path header turns it into a file download request too.
     */
    public static NetRequestResult executePutRequest(String url, Map<String, String> headers, String content, ContentType contentType, int tryCount, boolean showToast, boolean isEncryption) {
        return executeStringRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return put(curUrl, curHeaders, data, offset, length, timeout);
            }
        }, url, headers, content, contentType, tryCount, showToast, isEncryption, HTTP_TIMEOUT);
    }

    /**
     * PUT counterpart of the byte-array POST; the bytes from offset for length are sent
     * unencrypted.
     */
    public static NetRequestResult executePutRequest(String url, Map<String, String> headers, byte[] data, int offset, int length, int tryCount, boolean showToast, boolean isEncryption) {
        return executeByteArrayRequest(new RequestExecutor() {
            @Override
            public HttpURLConnection executeRequest(String curUrl, Map<String, String> curHeaders, byte[] data, int offset, int length, int timeout) throws IOException {
                return put(curUrl, curHeaders, data, offset, length, timeout);
            }
        }, url, headers, data, offset, length, tryCount, showToast, isEncryption, HTTP_TIMEOUT);
    }

    /**
     * Asynchronous string PUT; the listener gets the result in onPostExecute.
     */
    public static void executePutRequestAsync(final String url, final Map<String, String> headerMap, final String content, final ContentType contentType, final int tryCount, final boolean showToast, final boolean isEncryption, final NetRequestListener listener) {
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePutRequest(url, headerMap, content, contentType, tryCount, showToast, isEncryption);
            }

            @Override
            protected void onPostExecute(NetRequestResult result) {
                if (listener != null) {
                    listener.onNetRequestResult(result);
                }
            }
        }.executeTask();
    }

    /**
     * Asynchronous byte-array PUT; its offset, length, tryCount order matches executePutRequest.
     */
    public static void executePutRequestAsync(final String url, final Map<String, String> headerMap, final byte[] content, final int offset, final int length, final int tryCount, final boolean showToast, final boolean isEncryption, final NetRequestListener listener) {
        new NetRequestTask() {
            @Override
            protected NetRequestResult doInBackground(Void... params) {
                return executePutRequest(url, headerMap, content, offset, length, tryCount, showToast, isEncryption);
            }

            @Override
            protected void onPostExecute(NetRequestResult result) {
                if (listener != null) {
                    listener.onNetRequestResult(result);
                }
            }
        }.executeTask();
    }

    /**
     * Passes null data with zero offset and length, so no request body is given to HttpUtils.
     */
    private static HttpURLConnection get(String url, Map<String, String> headers, int timeout) throws IOException {
        return HttpUtils.openConnection(url, headers, null, 0, 0, "GET", timeout);
    }

    /**
     * post and put differ only in the method string passed to HttpUtils.openConnection.
     */
    private static HttpURLConnection post(String url, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException {
        return HttpUtils.openConnection(url, headers, data, offset, length, "POST", timeout);
    }

    private static HttpURLConnection put(String url, Map<String, String> headers, byte[] data, int offset, int length, int timeout) throws IOException {
        return HttpUtils.openConnection(url, headers, data, offset, length, "PUT", timeout);
    }

    /**
     * Encodes content, encrypting it first when isEncryption is set, and adds Content-type to
     * headers. The caller's map is changed in place. Empty or null content sends no body and adds
     * no headers, so contentType is read only when content is non-empty and must then be non-null.
     */
    private static NetRequestResult executeStringRequest(RequestExecutor executor, String url, Map<String, String> headers, String content, ContentType contentType, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        byte[] data = null;
        if (!TextUtils.isEmpty(content)) {
            LOGGER.debug("executeStringRequest: content length " + content.length());
            // With encryption, the ciphertext string from AESEncryptHelper is what gets sent; in
            // both cases getBytes() uses the platform default charset.
            data = isEncryption ? AESEncryptHelper.encrypt(content).getBytes() : content.getBytes();

            // A map is created only when there is content, because the Content-type header needs
            // somewhere to go; with no content, a null map stays null.
            if (headers == null) {
                headers = new HashMap<String, String>();
            }
            headers.put("Content-type", contentType.getContentType());
            // Only App_Json also gets a Charset header; other content types get Content-type
            // alone.
            if (ContentType.App_Json == contentType) {
                headers.put("Charset", "UTF-8");
            }
        }

        // A Path header marks a file download request
        if (headers != null && headers.containsKey("Path")) {
            // This branch is taken only with a non-null map, which executeFileRequest relies on
            // when it reads the Path header.
            return executeFileRequest(executor, url, headers, data, 0, data != null ? data.length : 0, tryCount, showToast, isEncryption, timeout);
        } else {
            // Every other request, including one with no content, goes to the JSON-parsing loop.
            return executeRequest(executor, url, headers, data, 0, data != null ? data.length : 0, tryCount, showToast, isEncryption, timeout);
        }
    }

    /**
     * Creates an empty header map for a non-empty body when none is given; no Content-type is
     * added before the map is passed on.
     */
    private static NetRequestResult executeByteArrayRequest(RequestExecutor executor, String url, Map<String, String> headers, byte[] data, int offset, int length, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        if ((data != null && data.length > 0) && headers == null) {
            headers = new HashMap<String, String>();
        }

        return executeRequest(executor, url, headers, data, offset, length, tryCount, showToast, isEncryption, timeout);
    }

    /**
     * Retry loop that returns the body without JSON parsing: on HTTP 200, a non-empty decrypted
     * body becomes ResponseResult(0, null, body). A non-200 code maps to Unknown, and any response
     * ends the loop. With a tryCount of zero or less, no request is made and Ok with a null result
     * is returned. The Unpaired check made by executeRequest does not happen here.
     */
    private static NetRequestResult executeSerialRequest(RequestExecutor executor, String url, Map<String, String> headers, byte[] data, int offset, int length, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        NetRequestError error = NetRequestError.Ok;
        ResponseResult result = null;
        String body = null;
        for (int i = 0; i < tryCount; i++) {
            try {
                LOGGER.debug("Execute net request:" + url);
                HttpURLConnection connection = executor.executeRequest(url, headers, data, offset, length, timeout);
                int code = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    // OK
                    error = NetRequestError.Ok;
                    // Decryption runs only on a non-empty body; an empty body leaves result null
                    // while error stays Ok.
                    body = HttpUtils.getResponse(connection);
                    if (!TextUtils.isEmpty(body)) {
                        if (isEncryption) {
                            body = AESEncryptHelper.decrypt(body);
                        }
                    }
                    if (!TextUtils.isEmpty(body)) {
                        result = new ResponseResult(0, null, body);
                    }
                    break;
                } else {
                    // The HTTP response has nothing to do with network error
                    error = NetRequestError.Unknown;
                    LOGGER.warn("http error, code:" + code + " message:" + connection.getResponseMessage());
                    connection.disconnect();
                }

                // Reached after a non-200 response, so HTTP errors are never retried; only
                // exceptions lead to another attempt.
                break;
            } catch (IOException e) {
                LOGGER.debug(e.toString());
                Log.e("executeSerialRequest : ", e.toString());
                // If every attempt throws, the error from the last one is what gets returned.
                error = getErrorType(e);
            } catch (Exception e) {
                Log.e("executeSerialRequest : ", e.toString());
                error = NetRequestError.Unknown;
            }
        }

        LOGGER.debug("Net request result, error code:" + error + " body:" + body);
        return new NetRequestResult(error, result);
    }

    /**
     * Download loop: on HTTP 200, HttpUtils.getFileDataResponse receives the connection and the
     * Path header value, and its return becomes the result. A non-200 code maps to Unknown and
     * ends the loop, and exceptions are retried as in the other loops. The response is not
     * decrypted here.
     */
    private static NetRequestResult executeFileRequest(RequestExecutor executor, String url, Map<String, String> headers, byte[] data, int offset, int length, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        NetRequestError error = NetRequestError.Ok;
        ResponseResult result = null;

        for (int i = 0; i < tryCount; i++) {
            try{
                LOGGER.debug("Execute net request Download FileData:" + url + headers);
                HttpURLConnection connection = executor.executeRequest(url, headers, data, offset, length, timeout);
                int code = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    // OK
                    error = NetRequestError.Ok;
                    // headers is non-null here because executeStringRequest calls this method only
                    // after finding Path in the map.
                    result = HttpUtils.getFileDataResponse(connection, headers.get("Path"));
                    break;
                } else {
                    // The HTTP response has nothing to do with network error
                    error = NetRequestError.Unknown;
                    LOGGER.warn("http error, code:" + code + " message:" + connection.getResponseMessage());
                    connection.disconnect();
                }
                break;
            } catch (IOException e) {
                LOGGER.debug(e.toString());
                e.printStackTrace();
                Log.d("Exception", "executeFileRequest: "+e);
                error = getErrorType(e);
            } catch (Exception e) {
                Log.e("executeFileRequest : ", e.toString());
                error = NetRequestError.Unknown;
            }
        }

        LOGGER.debug("Net request result Download FileData, error code:" + error);
        return new NetRequestResult(error, result);
    }

    /**
     * Main retry loop. On HTTP 200 the body is read, decrypted when isEncryption is set, then
     * parsed as the JSON envelope. A non-200 code maps to ServerNetworkFailed and ends the loop.
     * Exceptions are mapped by getErrorType and retried until tryCount attempts are used; a
     * tryCount of zero or less returns Ok with a null result.
     */
    private static NetRequestResult executeRequest(RequestExecutor executor, String url, Map<String, String> headers, byte[] data, int offset, int length, int tryCount, boolean showToast, boolean isEncryption, int timeout) {
        NetRequestError error = NetRequestError.Ok;
        ResponseResult result = null;
        String body = null;
        for (int i = 0; i < tryCount; i++) {
            try {
                LOGGER.debug("Execute net request:" + url+headers);
                HttpURLConnection connection = executor.executeRequest(url, headers, data, offset, length, timeout);
                int code = connection.getResponseCode();
                if (HttpURLConnection.HTTP_OK == code) {
                    // OK
                    error = NetRequestError.Ok;
                    body = HttpUtils.getResponse(connection);
                    if (!TextUtils.isEmpty(body)) {
                        if (isEncryption) {
                            body = AESEncryptHelper.decrypt(body);
                        }
                    }
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            // Example: {"code":1,"msg":"x","result":{"a":2}} yields code 1,
                            // message x and result text {"a":2}, since getString renders a nested
                            // object as text. A body lacking any of the three keys is kept whole
                            // with code 0.
                            JSONObject object = new JSONObject(body);
                            if (object.has(KEY_CODE) && object.has(KEY_MSG) && object.has(KEY_RESULT)) {
                                result = new ResponseResult(object.getInt(KEY_CODE), object.getString(KEY_MSG), object.getString(KEY_RESULT));
                            } else {
                                result = new ResponseResult(0, null, body);
                            }

                            if (showToast && result.mCode != 0 && !TextUtils.isEmpty(result.mMsg)) {
                            }

                        } catch (JSONException e) {
                            // A body that is not JSON, or a code that getInt cannot read as a
                            // number, falls back to the whole body with code 0, and error stays
                            // Ok.
                            e.printStackTrace();
                            LOGGER.warn(url+"Json parse failed:" + e.getMessage());
                            result = new ResponseResult(0, null, body);
                        }
                    }

                    break;
                } else {
                    // Unlike the other two loops, a non-200 status here is reported as
                    // ServerNetworkFailed.
                    error = NetRequestError.ServerNetworkFailed;
                    LOGGER.warn(url+"http error, code:" + code + " message:" + connection.getResponseMessage());
                    connection.disconnect();
                }

                break;
            } catch (IOException e) {
                e.printStackTrace();
                error = getErrorType(e);
                LOGGER.debug(url+"ErrorType : " + error.toString() + " ERROR: " + e.toString());
            } catch (Exception e) {
                LOGGER.debug(url+e.toString());
                e.printStackTrace();
                error = NetRequestError.Unknown;
            }
        }
        // should check whether the device is paired or not

        if (null != body && body.contains("Unpaired")) {
            // A 200 body that contains the text Unpaired after decryption overrides the error,
            // even Ok, and the parsed result is still returned with it. body is set only on a 200
            // response, so other outcomes keep their error.
            error = NetRequestError.UnpairedDevice;
        }

        LOGGER.debug(url+"Net request result, error code:" + error + " body:" + body);

        return new NetRequestResult(error, result);
    }

    /**
     * Maps an I/O failure to an error kind. InterruptedIOException, which includes socket
     * timeouts, gives ServerNetworkFailed. An exception whose message is exactly Connection
     * refused gives ServerClosed. Anything else gives ClientNetworkFailed.
     */
    private static NetRequestError getErrorType(IOException e) {

        NetRequestError error;

        if (e instanceof InterruptedIOException) {
            error = NetRequestError.ServerNetworkFailed;
        } else {
            if ("Connection refused".equals(e.getMessage()))
                error = NetRequestError.ServerClosed;
            else
                error = NetRequestError.ClientNetworkFailed;
        }
        return error;
    }
}
