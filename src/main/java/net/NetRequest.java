/*
 * Runs HTTP requests with a retry loop and wraps the outcome in a NetResult. The public GET,
 * POST-string and POST-bytes entry points each supply a Connector that opens the right kind of
 * connection through HttpHelper. executeString turns a string body into bytes, encrypting them
 * when isUrlSafe is set, and adds content headers. It then routes the request to downloadFile when
 * a Path header is present, otherwise to executeRequest. executeRequest reads the body, decrypts
 * it when needed and parses a code/msg/result envelope. Exceptions are retried up to maxRetries
 * times, while any HTTP response ends the loop.
 */
package net;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;

import com.obtazo.swiftlink.mirror.http.ContentType;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.ResponseResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All-in-one network request executor.
 * Handles: HTTP GET/POST, JSON parsing, string codec, file download, timeout, retry.
 */
public class NetRequest {
    /**
     * A shared log4j logger named "NetRequestUtil" is used by every method here.
     */
    private static final Logger logger = Logger.getLogger("NetRequestUtil");

    // ======== Default timeout constants ========
    private static final int DEFAULT_TIMEOUT = 10000;   // 10s default

    // ======== Internal Connector interface ========

    private interface Connector {
        /**
         * Lets executeRequest and downloadFile share one retry loop while each caller chooses GET
         * or POST. The body, offset, length and timeout are passed through on every attempt.
         */
        HttpURLConnection connect(String url, Map<String, String> headers,
                                  byte[] body, int offset, int length,
                                  int timeout) throws IOException;
    }

    // ======== GET ========

    /** GET (default 10s timeout) */
    public static NetResult get(String url,
                                 Map<String, String> headers,
                                 int maxRetries,
                                 boolean isStringResponse,
                                 boolean isUrlSafe) {
        // A caller-supplied timeout is available through getWithTimeout. This method always uses
        // 10000 ms.
        return getWithTimeout(url, headers, maxRetries, isStringResponse, isUrlSafe, DEFAULT_TIMEOUT);
    }

    /** GET with custom read timeout */
    public static NetResult getWithTimeout(String url,
                                            Map<String, String> headers,
                                            int maxRetries,
                                            boolean isStringResponse,
                                            boolean isUrlSafe,
                                            int readTimeoutMs) {
        // The null, 0, 0 body means openConnection never writes a request body for GET.
        return executeRequest(
                new Connector() {
                    @Override
                    public HttpURLConnection connect(String url, Map<String, String> headers, byte[] body, int offset, int length, int timeout) throws IOException {
                        // Ignores the body arguments, so a GET never writes a request body.
                        return openGet(url, headers, timeout);
                    }
                },
                url, headers,
                null, 0, 0,
                maxRetries, isStringResponse, isUrlSafe, readTimeoutMs);
    }

    /** GET async */
    public static void getAsync(final String url,
                                 final Map<String, String> headers,
                                 final int maxRetries,
                                 final boolean isStringResponse,
                                 final boolean isUrlSafe,
                                 final ResultCallback callback) {
        // Runs on PooledAsyncTask's shared pool rather than AsyncTask's default executor.
        new AsyncRequestTask() {
            @Override
            protected NetResult doInBackground(Void... voids) {
                NetResult result = NetRequest.get(url, headers, maxRetries, isStringResponse, isUrlSafe);
                if (callback != null) {
                    // The callback runs on the pool thread inside doInBackground, not on the main
                    // thread. The empty onPostExecute adds nothing afterwards.
                    callback.onResult(result);
                }
                return result;
            }

            @Override
            protected void onPostExecute(NetResult result) {}
        }.executeOnPool();
    }

    // ======== POST (String) ========

    /** POST with string body */
    public static NetResult postString(String url,
                                        Map<String, String> headers,
                                        String requestBody,
                                        ContentType contentType,
                                        int maxRetries,
                                        boolean isStringResponse,
                                        boolean isUrlSafe) {
        return executeString(
                new Connector() {
                    @Override
                    public HttpURLConnection connect(String url, Map<String, String> headers, byte[] body, int offset, int length, int timeout) throws IOException {
                        // Sends the whole array starting at 0, ignoring the offset and length
                        // arguments. executeString passes 0 and the full length anyway.
                        int bodyLen = body != null ? body.length : 0;
                        return openPost(url, headers, body, 0, bodyLen, timeout);
                    }
                },
                url, headers, requestBody, contentType,
                maxRetries, isStringResponse, isUrlSafe, DEFAULT_TIMEOUT);
    }

    /** POST with custom read timeout */
    public static NetResult postStringWithTimeout(String url,
                                                   Map<String, String> headers,
                                                   String requestBody,
                                                   ContentType contentType,
                                                   int maxRetries,
                                                   boolean isStringResponse,
                                                   boolean isUrlSafe,
                                                   int readTimeoutMs) {
        return executeString(
                new Connector() {
                    @Override
                    public HttpURLConnection connect(String url, Map<String, String> headers, byte[] body, int offset, int length, int timeout) throws IOException {
                        int bodyLen = body != null ? body.length : 0;
                        return openPost(url, headers, body, 0, bodyLen, timeout);
                    }
                },
                url, headers, requestBody, contentType,
                maxRetries, isStringResponse, isUrlSafe, readTimeoutMs);
    }

    // ======== POST (Bytes) ========

    /** POST with raw byte array body */
    public static NetResult postBytes(String url,
                                       Map<String, String> headers,
                                       byte[] body,
                                       int offset,
                                       int length,
                                       int maxRetries,
                                       boolean isStringResponse,
                                       boolean isUrlSafe) {
        // requestWithBody may replace null headers with an empty map before executeRequest runs.
        return requestWithBody(
                new Connector() {
                    @Override
                    public HttpURLConnection connect(String url, Map<String, String> headers, byte[] body, int offset, int length, int timeout) throws IOException {
                        return openPost(url, headers, body, offset, length, timeout);
                    }
                },
                url, headers, body, offset, length,
                maxRetries, isStringResponse, isUrlSafe, DEFAULT_TIMEOUT);
    }

    // ======== GET (convenience) ========

    /** Open a GET HttpURLConnection */
    public static HttpURLConnection openGetConnection(String url,
                                                       Map<String, String> headers) {
        try {
            // Returns null on IOException instead of throwing, so callers must check the result
            // before reading from it.
            return openGet(url, headers, DEFAULT_TIMEOUT);
        } catch (IOException e) {
            logger.error("openGetConnection:" + e.toString());
            return null;
        }
    }

    // ======== Internal: Core executor ========

    private static NetResult executeRequest(Connector connector,
                                             String url,
                                             Map<String, String> headers,
                                             byte[] body,
                                             int bodyOffset,
                                             int bodyLength,
                                             int maxRetries,
                                             boolean isStringResponse,
                                             boolean isUrlSafe,
                                             int readTimeoutMs) {
        // If maxRetries is 0 or less, the loop never runs and the result is (Ok, null) with no
        // request made.
        NetRequestError errorCode = NetRequestError.Ok;
        ResponseResult apiResult = null;
        String resultBody = null;

        // Only exceptions lead to another attempt. Any HTTP response, whether 200 or not, reaches
        // the break below.
        for (int i = 0; i < maxRetries; i++) {
            try {
                logger.debug("Execute net request:" + url + headers);
                HttpURLConnection conn = connector.connect(
                        url, headers, body, bodyOffset, bodyLength, readTimeoutMs);
                int code = conn.getResponseCode();

                // Only 200 counts as success. A 3xx is not followed by openConnection, so it ends
                // up as ServerNetworkFailed.
                if (code == HttpURLConnection.HTTP_OK) {
                    errorCode = NetRequestError.Ok;
                    resultBody = HttpHelper.readResponseBody(conn);

                    // When isUrlSafe is set, the body arrives AES-encrypted and is decrypted
                    // before JSON parsing.
                    if (!TextUtils.isEmpty(resultBody) && isUrlSafe) {
                        resultBody = AESEncryptHelper.decrypt(resultBody);
                    }

                    if (!TextUtils.isEmpty(resultBody)) {
                        try {
                            JSONObject jsonObject = new JSONObject(resultBody);
                            // An envelope needs all three keys. A JSON object missing any of them
                            // is kept whole as the result, with code 0.
                            if (jsonObject.has("code") && jsonObject.has("msg") && jsonObject.has("result")) {
                                int apiCode = jsonObject.getInt("code");
                                String apiMsg = jsonObject.getString("msg");
                                String apiResultStr = jsonObject.getString("result");
                                apiResult = new ResponseResult(apiCode, apiMsg, apiResultStr);

                                if (isStringResponse && apiCode != 0) {
                                    TextUtils.isEmpty(apiMsg);
                                }
                            } else {
                                apiResult = new ResponseResult(0, null, resultBody);
                            }
                        } catch (JSONException e) {
                            // Parsing fails for a body that is not a JSON object, such as plain
                            // text, and the raw body is then kept as the result with code 0.
                            e.printStackTrace();
                            logger.warn(url + "Json parse failed:" + e.getMessage());
                            apiResult = new ResponseResult(0, null, resultBody);
                        }
                    }
                } else {
                    // The body of an error response is never read. apiResult stays null, and the
                    // response message is only logged.
                    errorCode = NetRequestError.ServerNetworkFailed;
                    String message = conn.getResponseMessage();
                    conn.disconnect();
                    logger.warn(url + "http error, code:" + code + " message:" +
                            message);
                }
                // Ends the loop after any HTTP response, so a 500 status is not retried.
                break;
            } catch (IOException e) {
                e.printStackTrace();
                // The loop continues after an I/O failure. The returned error comes from the last
                // attempt; for example, a timeout followed by "Connection refused" gives
                // ServerClosed.
                errorCode = classifyError(e);
                logger.debug(url + "ErrorType : " + errorCode.toString() + " ERROR: " + e.toString());
            } catch (Exception e) {
                logger.debug(url + e.toString());
                e.printStackTrace();
                errorCode = NetRequestError.Unknown;
            }
        }

        // Looks at the final body text, already decrypted, and overrides even an Ok result from a
        // 200 response when it contains "Unpaired".
        if (resultBody != null && resultBody.contains("Unpaired")) {
            errorCode = NetRequestError.UnpairedDevice;
        }
        logger.debug(url + "Net request result, error code:" + errorCode + " body:" + resultBody);
        return new NetResult(errorCode, apiResult);
    }

    private static NetResult requestWithBody(Connector connector,
                                              String url,
                                              Map<String, String> headers,
                                              byte[] body,
                                              int bodyOffset,
                                              int bodyLength,
                                              int maxRetries,
                                              boolean isStringResponse,
                                              boolean isUrlSafe,
                                              int readTimeoutMs) {
        // Headers pass through unchanged unless the body is non-empty and the headers are null. In
        // that case a new empty map is used. For example, a 5-byte body with null headers gets an
        // empty map, while a null body with null headers passes null, and openConnection then sets
        // no headers.
        if ((body == null || body.length <= 0) || headers != null) {
            return executeRequest(connector, url, headers,
                    body, bodyOffset, bodyLength,
                    maxRetries, isStringResponse, isUrlSafe, readTimeoutMs);
        }

        Map<String, String> emptyHeaders = new HashMap<>();
        return executeRequest(connector, url, emptyHeaders,
                body, bodyOffset, bodyLength,
                maxRetries, isStringResponse, isUrlSafe, readTimeoutMs);
    }

    // ======== Internal: String executor ========

    private static NetResult executeString(Connector connector,
                                            String url,
                                            Map<String, String> headers,
                                            String body,
                                            ContentType contentType,
                                            int maxRetries,
                                            boolean isStringResponse,
                                            boolean isUrlSafe,
                                            int readTimeoutMs) {
        // A null or empty body is sent as no body at all, and no Content-type is added.
        byte[] requestBody = null;
        Map<String, String> mergedHeaders = headers;
        if (!TextUtils.isEmpty(body)) {
            logger.debug("executeStringRequest: body length " + body.length());
            if (isUrlSafe) {
                // String.getBytes uses the platform default charset, which is UTF-8 on Android.
                requestBody = AESEncryptHelper.encrypt(body).getBytes();
            } else {
                requestBody = body.getBytes();
            }

            if (mergedHeaders == null) {
                mergedHeaders = new HashMap<>();
            }
            // When the caller passed a map, these headers are written into that same map, so the
            // caller sees them afterwards.
            mergedHeaders.put("Content-type", contentType.getContentType());
            if (ContentType.App_Json == contentType) {
                // JSON bodies also get a Charset header of UTF-8.
                mergedHeaders.put("Charset", "UTF-8");
            }
        }

        // A "Path" header switches to download mode, and the header is also sent to the server.
        if (mergedHeaders != null && mergedHeaders.containsKey("Path")) {
            int len = requestBody != null ? requestBody.length : 0;
            // The Path header, which is also sent to the server, names where downloadToFile writes
            // the file.
            return downloadFile(connector, url, mergedHeaders, requestBody, 0, len,
                    maxRetries, isStringResponse, isUrlSafe, readTimeoutMs);
        } else {
            int len = requestBody != null ? requestBody.length : 0;
            return executeRequest(connector, url, mergedHeaders, requestBody, 0, len,
                    maxRetries, isStringResponse, isUrlSafe, readTimeoutMs);
        }
    }

    // ======== Internal: File download ========

    private static NetResult downloadFile(Connector connector,
                                           String url,
                                           Map<String, String> headers,
                                           byte[] body,
                                           int bodyOffset,
                                           int bodyLength,
                                           int maxRetries,
                                           boolean isStringResponse,
                                           boolean isUrlSafe,
                                           int readTimeoutMs) {
        // Follows the same retry rules as executeRequest, but a 200 streams the body to a file and
        // no JSON parsing or decryption takes place.
        NetRequestError errorCode = NetRequestError.Ok;
        ResponseResult apiResult = null;

        for (int i = 0; i < maxRetries; i++) {
            try {
                logger.debug("Execute net request Download FileData:" + url + headers);
                HttpURLConnection conn = connector.connect(
                        url, headers, body, bodyOffset, bodyLength, readTimeoutMs);
                int code = conn.getResponseCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    errorCode = NetRequestError.Ok;
                    // The headers are known to be non-null here because executeString checked that
                    // they contain "Path".
                    apiResult = HttpHelper.downloadToFile(conn, headers.get("Path"));
                } else {
                    // A non-200 response is reported as Unknown here, whereas executeRequest
                    // reports it as ServerNetworkFailed.
                    errorCode = NetRequestError.Unknown;
                    String message = conn.getResponseMessage();
                    conn.disconnect();
                    logger.warn("http error, code:" + code + " message:" +
                            message);
                }
                break;
            } catch (IOException e) {
                logger.debug(e.toString());
                e.printStackTrace();
                Log.d("Exception", "executeFileRequest: " + e);
                errorCode = classifyError(e);
            } catch (Exception e) {
                Log.e("executeFileRequest : ", e.toString());
                errorCode = NetRequestError.Unknown;
            }
        }

        logger.debug("Net request result Download FileData, error code:" + errorCode);
        return new NetResult(errorCode, apiResult);
    }

    // ======== Error classification ========

    private static NetRequestError classifyError(IOException e) {
        // Covers timeouts, since SocketTimeoutException extends InterruptedIOException.
        if (e instanceof InterruptedIOException) {
            return NetRequestError.ServerNetworkFailed;
        }
        // The message must match exactly. Any other message text, or a null message, falls through
        // to ClientNetworkFailed.
        if ("Connection refused".equals(e.getMessage())) {
            return NetRequestError.ServerClosed;
        }
        return NetRequestError.ClientNetworkFailed;
    }

    // ======== Internal: Connection builders ========

    private static HttpURLConnection openGet(String url,
                                              Map<String, String> headers,
                                              int timeoutMs) throws IOException {
        // A null body with a length of 0 makes openConnection skip the output stream.
        return HttpHelper.openConnection(url, headers, null, 0, 0, "GET", timeoutMs);
    }

    private static HttpURLConnection openPost(String url,
                                               Map<String, String> headers,
                                               byte[] body,
                                               int bodyOffset,
                                               int bodyLength,
                                               int timeoutMs) throws IOException {
        // openConnection writes the body only when the offset and length fall within the array, as
        // its own comment explains.
        return HttpHelper.openConnection(url, headers, body, bodyOffset, bodyLength, "POST", timeoutMs);
    }
}
