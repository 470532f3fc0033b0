/*
 * Serves a small HTTP site that shows the device screen in a browser. Each start reads a page
 * template and an icon from the app assets. It then registers three GET routes: one for the page,
 * one for the icon, and an MJPEG stream whose open responses are handed to the BrowserMirrorCore
 * given at construction. start, stop and getPort all lock on the instance, so the port and server
 * reference are read and changed under one monitor. getPort returns 0 until a start has bound a
 * socket, and after stop the object can be started again, which reloads the assets.
 */
package com.obtazo.swiftlink.mirror.core;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.R;

import app.util.EncodeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.koushikdutta.async.AsyncServerSocket;

import org.apache.log4j.Logger;

import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

class BrowserMirrorServer {
    private Logger logger;
    /**
     * Port bound by the last successful start; 0 before any start and reset to 0 at the beginning
     * of each start.
     */
    private int port;
    /**
     * Non-null exactly while the server runs; start and stop use it as the running flag.
     */
    private AsyncHttpServer httpServer;

    /**
     * Page text after placeholder filling; the asset's lines are joined without line breaks.
     */
    private String indexHtml;
    private byte[] faviconBytes;
    private BrowserMirrorCore mirror;
    private Context context;

    BrowserMirrorServer(Context context, BrowserMirrorCore mirror) {
        logger = Logger.getLogger("BrowserMirrorServer");
        port = 0;
        this.context = context;
        this.mirror = mirror;
    }

    int getPort() {
        synchronized (this) {
            return port;
        }
    }

    /**
     * Returns true only when this call created the server and bound a socket. A call while already
     * running returns false and leaves the running server alone. On a bind failure the half-built
     * server is stopped and cleared, so a later call can retry.
     */
    boolean start() {
        synchronized (this) {
            if (httpServer == null) {
                if (!loadResources()) {
                    return false;
                }
                port = 0;
                httpServer = new AsyncHttpServer();
                httpServer.get("/", new HttpServerRequestCallback() {
                    @Override
                    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        handleIndexRequest(request, response);
                    }
                });
                httpServer.get("/favicon.ico", new HttpServerRequestCallback() {
                    @Override
                    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        handleIconRequest(request, response);
                    }
                });
                httpServer.get("/screen_image.mjpeg", new HttpServerRequestCallback() {
                    @Override
                    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                        handleMirrorRequest(request, response);
                    }
                });
                // Asks for port 8000, then reads the real port back from the returned socket; a
                // null socket is treated as a failed bind.
                AsyncServerSocket serverSocket = httpServer.listen(8000);
                if (serverSocket != null) {
                    port = serverSocket.getLocalPort();
                    logger.debug("BrowserMirrorServer start successfully, port:" + port);
                    return true;
                }
                httpServer.stop();
                httpServer = null;
            } else {
                logger.warn("Http server already started");
            }
            return false;
        }
    }

    void stop() {
        synchronized (this) {
            if (httpServer != null) {
                httpServer.stop();
                httpServer = null;
                logger.debug("BrowserMirrorServer stop successfully");
            } else {
                logger.warn("Http server already stopped");
            }
        }
    }

    /**
     * Both assets are read fresh on every start, and read errors are only logged. Failure is
     * reported when the page came out empty or the icon stayed null, which makes start abort
     * before any server is created.
     */
    private boolean loadResources() {
        // Reset first so a failed read leaves an empty page rather than the one from an earlier
        // start.
        indexHtml = "";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open("browser/index.html"), StandardCharsets.UTF_8));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                indexHtml += line;
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            if (null != bufferedReader) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }
        // Fill the placeholders of the page template
        indexHtml = indexHtml.replace("MIRROR_TITLE", context.getString(R.string.app_name)).replace("MIRROR_BACKGROUND", "#FFFFFF").replace("MSG_MJPEG_NOT_SUPPORT", "Don't support MJPEG");

        InputStream inputStream = null;
        // Cleared first so a failed read is seen as null by the final check.
        faviconBytes = null;
        try {
            inputStream = context.getAssets().open("browser/favicon.png");
            faviconBytes = EncodeUtil.readFully(inputStream, inputStream.available());
        } catch (Exception e) {
            logger.error(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error(e.getMessage());
                }
            }
        }
        return !TextUtils.isEmpty(indexHtml) && faviconBytes != null;
    }

    private void handleIndexRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        logger.debug("handleIndexRequest");
        response.code(200);
        Headers headers = response.getHeaders();
        headers.add("Content-Type", "text/html");
        // The page and icon responses close the connection after the body; only the stream route
        // asks for keep-alive.
        headers.add("Connection", "close");
        response.send(indexHtml);
        response.end();
    }

    private void handleIconRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        logger.debug("handleIconRequest");
        response.code(200);
        Headers headers = response.getHeaders();
        headers.add("Connection", "close");
        response.send("image/png", faviconBytes);
        response.end();
    }

    /**
     * Unlike the other routes, this one never ends the response. It writes only the status line
     * and headers and then passes the still-open response on, so each browser viewing the stream
     * holds one connection.
     */
    private void handleMirrorRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        logger.info("handleMirrorRequest");
        response.code(200);
        Headers headers = response.getHeaders();
        headers.add("Content-Type", "multipart/x-mixed-replace; boundary=y5exa7CYPPqoASFONZJMz4Ky");
        headers.add("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
        headers.add("Pragma", "no-cache");
        headers.add("Connection", "keep-alive");
        headers.add("Transfer-Encoding", "");
        // Headers go out before the hand-off, so the client has the multipart content type before
        // any frame part arrives.
        response.writeHead();
        // The response stays open; the mirror core streams the frames into it
        mirror.addClientConnection(response);
    }
}
