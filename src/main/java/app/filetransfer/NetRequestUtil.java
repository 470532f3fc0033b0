/*
 * Sends HTTP GET and POST requests over HttpURLConnection and reduces each outcome to a
 * NetRequestResult. Public entry points supply an HttpConnector that opens a GET or POST through
 * HttpUtil.openConnection2. A private loop then runs it up to tryCount times, reads the status and
 * body, and maps failures to NetErrorType. String bodies are turned into bytes, optionally
 * encrypted, and given a content type first, and a Path header sends the request down the
 * file-saving loop. Loops retry only after an exception, since every HTTP status ends them.
 */
package app.filetransfer;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import com.obtazo.swiftlink.mirror.encrypt.AESEncryptHelper;
import com.obtazo.swiftlink.mirror.http.ContentType;

public abstract class NetRequestUtil {

    private static final Logger logger = Logger.getLogger(NetRequestUtil.class.getSimpleName());

    /**
     * Shared by every executeRequest call, and each attempt submits one status-code read here. A
     * wait that times out does not cancel that task, so its thread stays occupied until the read
     * itself returns or fails.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Opens and connects one request. The GET implementation ignores the body arguments, the
     * string-POST ones send the whole array and ignore offset and count, and only postBytes
     * honours the given range.
     */
    private interface HttpConnector {
        HttpURLConnection connect(String urlStr, Map headerMap, byte[] body, int offset, int count, int timeOutMs) throws IOException;
    }

    /**
     * Makes up to tryCount attempts, but any HTTP status ends the loop: 200 gives Ok plus a parsed
     * body, 401 gives AuthorizationError, anything else gives ServerNetworkFailed. Only a thrown
     * exception leads to another attempt, which starts at once, and the last attempt's error is
     * returned. Example: with tryCount 3, a socket timeout then a 503 gives two attempts and
     * ServerNetworkFailed. With tryCount 0 the loop never runs, and the result is Ok with no
     * response, so generalError is Unknown. Here encrypt only decrypts the response.
     */
    private static NetRequestResult executeRequest(HttpConnector connector, String urlStr, Map headerMap, byte[] body, int offset, int count, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs) {
        NetErrorType lastErrorCode = NetErrorType.Ok;
        ResponseResult lastResponse = null;
        String responseBody = null;
        for (int i = 0; i < tryCount; i++) {
            HttpURLConnection opened = null;
            try {
                logger.debug("Execute net request:" + urlStr + " headerMap:" + headerMap);
                // openConnection2 has already sent the headers and any body, so a failure there is
                // caught below like any other IO error.
                final HttpURLConnection conn = connector.connect(urlStr, headerMap, body, offset, count, timeOutMs);
                opened = conn;
                // the response code is awaited on the executor so the wait is bounded by the timeout
                int code = executor.submit(() -> fetchResponseCode(conn)).get(timeOutMs + 1000, TimeUnit.MILLISECONDS);
                if (code == 200) {
                    lastErrorCode = NetErrorType.Ok;
                    // readResponseBody drains, closes and disconnects the connection, so nothing
                    // reads conn after this.
                    responseBody = HttpUtil.readResponseBody(conn);
                    if (!TextUtils.isEmpty(responseBody) && encrypt) {
                        responseBody = AESEncryptHelper.decrypt(responseBody);
                    }
                    // Checked after decryption. A 200 with an empty body leaves lastResponse null,
                    // giving Ok but generalError Unknown.
                    if (!TextUtils.isEmpty(responseBody)) {
                        lastResponse = new ResponseResult(responseBody);
                    }
                    break;
                } else if (code == 401) {
                    lastErrorCode = NetErrorType.AuthorizationError;
                    logger.warn(urlStr + "http error, code:" + code + " message:" + (conn.getResponseMessage()));
                    break;
                } else {
                    lastErrorCode = NetErrorType.ServerNetworkFailed;
                    logger.warn(urlStr + "http error, code:" + code + " message:" + (conn.getResponseMessage()));
                    break;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                lastErrorCode = NetErrorType.NetworkTimeOut;
                logger.debug("URL:" + urlStr + "; SocketTimeoutException  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                lastErrorCode = toNetError(e);
                logger.debug("URL:" + urlStr + "; IOException  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
            } catch (TimeoutException e) {
                e.printStackTrace();
                lastErrorCode = NetErrorType.NetworkTimeOut;
                logger.debug("URL:" + urlStr + "; TimeoutException  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
            } catch (Exception e) {
                Throwable throwable = e.getCause();
                if (throwable instanceof SocketTimeoutException) {
                    e.printStackTrace();
                    lastErrorCode = NetErrorType.NetworkTimeOut;
                    logger.debug("URL:" + urlStr + "; SocketTimeoutException  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
                } else if (throwable instanceof IOException) {
                    e.printStackTrace();
                    IOException ex = (IOException) throwable;
                    lastErrorCode = toNetError(ex);
                    logger.debug("URL:" + urlStr + "; IOException  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
                } else if (throwable instanceof TimeoutException) {
                    e.printStackTrace();
                    lastErrorCode = NetErrorType.NetworkTimeOut;
                    logger.debug("URL:" + urlStr + "; TimeoutException  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
                } else {
                    logger.debug("URL:" + urlStr + "; Exception  ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
                    logger.debug(urlStr + e.toString());
                    e.printStackTrace();
                    lastErrorCode = NetErrorType.Unknown;
                }
            } finally {
                // Runs after a break too, so each attempt's connection is disconnected even when
                // the body was already read.
                if (opened != null) {
                    opened.disconnect();
                }
            }
        }
        // Bodies containing the text token are kept out of this log line; null bodies and all
        // others are logged with the final error.
        if (responseBody == null || !responseBody.contains("token")) {
            logger.debug("URL:" + urlStr + " error code:" + lastErrorCode + " body:" + responseBody);
        }
        return new NetRequestResult(lastErrorCode, lastResponse);
    }


    /**
     * Like executeRequest, but a 200 streams the body to the file named by the Path header instead
     * of parsing it, and any other status, including 401, gives Unknown. The status is read on the
     * calling thread, so only the read timeout bounds it, and encrypt is not applied to the
     * download. headerMap must be non-null, which the callers' containsKey check ensures. On
     * success, serverResponse has code 0 and the file's absolute path in result.
     */
    private static NetRequestResult executeFileRequest(HttpConnector connector, String urlStr, Map headerMap, byte[] body, int offset, int count, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs) {
        NetErrorType lastErrorCode = NetErrorType.Ok;
        ResponseResult lastResponse = null;
        for (int i = 0; i < tryCount; i++) {
            HttpURLConnection opened = null;
            try {
                logger.debug("Execute net request Download FileData:" + urlStr + headerMap);
                final HttpURLConnection conn = connector.connect(urlStr, headerMap, body, offset, count, timeOutMs);
                opened = conn;
                int code = conn.getResponseCode();
                if (code == 200) {
                    lastErrorCode = NetErrorType.Ok;
                    // The Path value is the text produced by ApiClient.encodePath;
                    // saveResponseToFile decodes it and may swap in a mapped local path.
                    lastResponse = HttpUtil.saveResponseToFile(conn, (String) headerMap.get("Path"));
                    break;
                } else {
                    lastErrorCode = NetErrorType.Unknown;
                    logger.warn("http error, code:" + code + " message:" + (conn.getResponseMessage()));
                    break;
                }
            } catch (IOException e) {
                logger.debug(e.toString());
                e.printStackTrace();
                Log.d("Exception", "executeFileRequest: " + e);
                lastErrorCode = toNetError(e);
            } catch (Exception e) {
                Log.e("executeFileRequest : ", e.toString());
                lastErrorCode = NetErrorType.Unknown;
            } finally {
                if (opened != null) {
                    opened.disconnect();
                }
            }
        }
        logger.debug("Net request result Download FileData, error code:" + lastErrorCode);
        return new NetRequestResult(lastErrorCode, lastResponse);
    }

    /**
     * Same status handling as executeRequest, but getResponseCode is called directly rather than
     * through the executor. A pause of retryDelay ms follows each attempt that ends in an
     * exception. Example: with tryCount 3 and retryDelay 500, three failures give three attempts
     * and three 500 ms sleeps, the last one after the final attempt.
     */
    private static NetRequestResult executeRequestWithRetry(HttpConnector connector, String urlStr, Map headerMap, byte[] body, int offset, int count, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs, int retryDelay) {
        NetErrorType lastErrorCode = NetErrorType.Ok;
        ResponseResult lastResponse = null;
        String responseBody = null;
        for (int i = 0; i < tryCount; i++) {
            HttpURLConnection opened = null;
            try {
                logger.debug("Execute net request:" + urlStr + " headerMap:" + headerMap);
                final HttpURLConnection conn = connector.connect(urlStr, headerMap, body, offset, count, timeOutMs);
                opened = conn;
                int code = conn.getResponseCode();
                if (code == 200) {
                    lastErrorCode = NetErrorType.Ok;
                    responseBody = HttpUtil.readResponseBody(conn);
                    if (!TextUtils.isEmpty(responseBody) && encrypt) {
                        responseBody = AESEncryptHelper.decrypt(responseBody);
                    }
                    if (!TextUtils.isEmpty(responseBody)) {
                        lastResponse = new ResponseResult(responseBody);
                    }
                    break;
                } else if (code == 401) {
                    lastErrorCode = NetErrorType.AuthorizationError;
                    logger.warn(urlStr + "http error, code:" + code + " message:" + (conn.getResponseMessage()));
                    break;
                } else {
                    lastErrorCode = NetErrorType.ServerNetworkFailed;
                    logger.warn(urlStr + "http error, code:" + code + " message:" + (conn.getResponseMessage()));
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                lastErrorCode = toNetError(e);
                logger.debug("URL:" + urlStr + " ErrorType : " + lastErrorCode.toString() + " ERROR: " + e.toString());
            } catch (Exception e) {
                logger.debug(urlStr + e.toString());
                e.printStackTrace();
                lastErrorCode = NetErrorType.Unknown;
            } finally {
                if (opened != null) {
                    opened.disconnect();
                }
            }
            // Reached only after an exception, since every status branch breaks out of the loop
            // first.
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and stops retrying; the last recorded error is
                // returned.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                logger.debug("executeRequest try to sleep fail , ex:" + ex.toString());
            }
        }

        if (responseBody == null || !responseBody.contains("token")) {
            logger.debug("URL:" + urlStr + " error code:" + lastErrorCode + " body:" + responseBody);
        }

        return new NetRequestResult(lastErrorCode, lastResponse);
    }

    static HttpURLConnection openGetRaw(String url, Map headerMap, int timeOutMs) throws IOException {
        return buildGetConnection(url, headerMap, timeOutMs);
    }

    static HttpURLConnection openPost(String url, Map headerMap, byte[] buf, int offset, int len, int timeOutMs) throws IOException {
        return buildPostConnection(url, headerMap, buf, offset, len, timeOutMs);
    }

    /**
     * Substitutes an empty map when a body is present and no map was given. No content type is
     * added, so postBytes sends only the caller's headers plus the Content-Length set by
     * openConnection2.
     */
    private static NetRequestResult executeWithDefaultHeaders(HttpConnector connector, String urlStr, Map headerMap, byte[] body, int offset, int count, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs) {
        if (body != null && body.length > 0 && headerMap == null) {
            headerMap = new HashMap();
        }
        return executeRequest(connector, urlStr, headerMap, body, offset, count, tryCount, onlySuccessCall, encrypt, timeOutMs);
    }

    /**
     * 10000 ms is used for both the connect and the read timeout.
     */
    public static NetRequestResult requestGet(String urlStr, Map headerMap, int tryCount, boolean onlySuccessCall, boolean encrypt) {
        return requestGetWithTimeout(urlStr, headerMap, tryCount, onlySuccessCall, encrypt, 10000);
    }

    public static NetRequestResult requestGetWithTimeout(String urlStr, Map headerMap, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs) {
        return executeRequest(new HttpConnector() {
            @Override
            public HttpURLConnection connect(String urlStr, Map headerMap, byte[] body, int offset, int count, int timeOutMs) throws IOException {
                return openGetRaw(urlStr, headerMap, timeOutMs);
            }
        }, urlStr, headerMap, null, 0, 0, tryCount, onlySuccessCall, encrypt, timeOutMs);
    }

    /**
     * The callback runs inside doInBackground, on the task's worker thread, before the empty
     * onPostExecute; it may be null.
     */
    public static void requestGetAsync(String urlStr, Map headerMap, int tryCount, boolean onlySuccessCall, boolean encrypt, ResultCallback callback) {
        new AsyncNetTask() {

            @Override
            protected NetRequestResult doInBackground(Void... params) {
                NetRequestResult result = requestGet(urlStr, headerMap, tryCount, onlySuccessCall, encrypt);
                if (callback != null) {
                    callback.onResult(result);
                }
                return result;
            }

            @Override
            protected void onPostExecute(NetRequestResult result) {

            }
        }.execute();
    }


    /**
     * Uses a 10000 ms timeout. executeStringRequest encodes the string and applies its content
     * type.
     */
    public static NetRequestResult postString(String urlStr, Map headerMap, String body, ContentType contentType, int tryCount, boolean onlySuccessCall, boolean encrypt) {
        return executeStringRequest(new HttpConnector() {
            @Override
            public HttpURLConnection connect(String urlStr, Map headerMap, byte[] body, int offset, int count, int timeOutMs) throws IOException {
                int bodyLength = body == null ? 0 : body.length;
                return openPost(urlStr, headerMap, body, 0, bodyLength, timeOutMs);
            }
        }, urlStr, headerMap, body, contentType, tryCount, onlySuccessCall, encrypt, 10000);
    }

    public static NetRequestResult postStringWithTimeout(String urlStr, Map headerMap, String body, ContentType contentType, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs) {
        return executeStringRequest(new HttpConnector() {
            @Override
            public HttpURLConnection connect(String urlStr, Map headerMap, byte[] body, int offset, int count, int timeOutMs) throws IOException {
                int bodyLength = body == null ? 0 : body.length;
                return openPost(urlStr, headerMap, body, 0, bodyLength, timeOutMs);
            }
        }, urlStr, headerMap, body, contentType, tryCount, onlySuccessCall, encrypt, timeOutMs);
    }

    /**
     * Only this variant pauses retryDelay ms between failed attempts, and only when no Path header
     * diverts it to the file loop.
     */
    public static NetRequestResult postStringWithRetry(String urlStr, Map headerMap, String body, ContentType contentType, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs, int retryDelay) {
        return executeStringRequestWithRetry(new HttpConnector() {
            @Override
            public HttpURLConnection connect(String urlStr, Map headerMap, byte[] body, int offset, int count, int timeOutMs) throws IOException {
                int bodyLength = body == null ? 0 : body.length;
                return openPost(urlStr, headerMap, body, 0, bodyLength, timeOutMs);
            }
        }, urlStr, headerMap, body, contentType, tryCount, onlySuccessCall, encrypt, timeOutMs, retryDelay);
    }

    /**
     * The bytes from offset up to offset+count are sent as given, and encrypt only affects
     * decrypting the response. openConnection2 sends nothing if count is 0 or offset lies outside
     * the array.
     */
    public static NetRequestResult postBytes(String urlStr, Map headerMap, byte[] body, int offset, int count, int tryCount, boolean onlySuccessCall, boolean encrypt) {
        return executeWithDefaultHeaders(new HttpConnector() {
            @Override
            public HttpURLConnection connect(String urlStr, Map headerMap, byte[] body, int offset, int count, int timeOutMs) throws IOException {
                return openPost(urlStr, headerMap, body, offset, count, timeOutMs);
            }
        }, urlStr, headerMap, body, offset, count, tryCount, onlySuccessCall, encrypt, 10000);
    }

    private static HttpURLConnection buildGetConnection(String url, Map propertyMap, int timeOutMs) throws IOException {
        return HttpUtil.openConnection2(url, propertyMap, null, 0, 0, "GET", timeOutMs);
    }

    /**
     * SocketTimeoutException extends InterruptedIOException, so it must be tested first or
     * timeouts would become ServerNetworkFailed. Other IO errors are sorted by message: Connection
     * reset by peer gives ServerClosed, while Unable to resolve host or a null message gives
     * ClientNetworkFailed.
     */
    private static NetErrorType toNetError(IOException e) {
        if (e instanceof SocketTimeoutException) {
            return NetErrorType.NetworkTimeOut;
        } else if (e instanceof InterruptedIOException) {
            return NetErrorType.ServerNetworkFailed;
        } else {
            String msg = e.getMessage();

            if (!TextUtils.isEmpty(msg)
                    && (msg.contains("Connection refused")
                    || msg.contains("Failed to connect to")
                    || msg.contains("Connection reset"))
            ) {
                return NetErrorType.ServerClosed;
            }

            return NetErrorType.ClientNetworkFailed;
        }
    }

    /**
     * Returns a boxed value so the method can serve as the Callable submitted in executeRequest.
     */
    private static Integer fetchResponseCode(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode();
    }


    /**
     * Turns a non-empty body into bytes with the platform default charset, after passing it
     * through AESEncryptHelper.encrypt when encrypt is set. It then writes Content-type, plus
     * Charset for JSON, into the given map, which the caller sees changed. contentType must be
     * non-null whenever the body is non-empty. A null or empty body sends no bytes and no content
     * type, and headerMap may stay null. Example: body {} as App_Json sends 2 bytes with
     * Content-type and Charset UTF-8.
     */
    private static NetRequestResult executeStringRequest(HttpConnector connector, String urlStr, Map headerMap, String body, ContentType contentType, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs) {
        byte[] requestBody = null;
        if (!TextUtils.isEmpty(body)) {
            logger.debug("executeStringRequest: body length " + body.length());
            if (encrypt) {
                String encryptString = AESEncryptHelper.encrypt(body);
                requestBody = encryptString.getBytes();
            } else {
                requestBody = body.getBytes();
            }
            if (headerMap == null) {
                headerMap = new HashMap();
            }
            headerMap.put("Content-type", contentType.getContentType());
            if (ContentType.App_Json == contentType) {
                headerMap.put("Charset", "UTF-8");
            }
        }
        // A Path key, as added by ApiClient.downloadFile, selects the file-saving loop.
        if (headerMap != null && headerMap.containsKey("Path")) {
            return executeFileRequest(connector, urlStr, headerMap, requestBody, 0, requestBody != null ? requestBody.length : 0, tryCount, onlySuccessCall, encrypt, timeOutMs);
        } else {
            return executeRequest(connector, urlStr, headerMap, requestBody, 0, requestBody != null ? requestBody.length : 0, tryCount, onlySuccessCall, encrypt, timeOutMs);
        }
    }

    /**
     * Prepares the body exactly as executeStringRequest does. Non-file requests go to
     * executeRequestWithRetry, while a Path request still goes to executeFileRequest and ignores
     * retryDelay.
     */
    private static NetRequestResult executeStringRequestWithRetry(HttpConnector connector, String urlStr, Map headerMap, String body, ContentType contentType, int tryCount, boolean onlySuccessCall, boolean encrypt, int timeOutMs, int retryDelay) {
        byte[] requestBody = null;
        if (!TextUtils.isEmpty(body)) {
            logger.debug("executeStringRequest: body length " + body.length());
            if (encrypt) {
                String encryptString = AESEncryptHelper.encrypt(body);
                requestBody = encryptString.getBytes();
            } else {
                requestBody = body.getBytes();
            }
            if (headerMap == null) {
                headerMap = new HashMap();
            }
            headerMap.put("Content-type", contentType.getContentType());
            if (ContentType.App_Json == contentType) {
                headerMap.put("Charset", "UTF-8");
            }
        }
        if (headerMap != null && headerMap.containsKey("Path")) {
            return executeFileRequest(connector, urlStr, headerMap, requestBody, 0, requestBody != null ? requestBody.length : 0, tryCount, onlySuccessCall, encrypt, timeOutMs);
        }
        return executeRequestWithRetry(connector, urlStr, headerMap, requestBody, 0, requestBody != null ? requestBody.length : 0, tryCount, onlySuccessCall, encrypt, timeOutMs, retryDelay);
    }

    private static HttpURLConnection buildPostConnection(String url, Map propertyMap, byte[] buf, int offset, int len, int timeOutMs) throws IOException {
        return HttpUtil.openConnection2(url, propertyMap, buf, offset, len, "POST", timeOutMs);
    }

    /**
     * Opens and connects a GET with a 10000 ms timeout, returning null after logging when an
     * IOException occurs. The caller is responsible for reading and disconnecting.
     */
    public static HttpURLConnection openGetConnection(String url, Map propertyMap) {
        try {
            return buildGetConnection(url, propertyMap, 10000);
        } catch (IOException e) {
            logger.error("openGetConnection:" + e.toString());
            return null;
        }
    }


}
