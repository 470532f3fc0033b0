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

import network.ListeningSocket;

import org.apache.log4j.Logger;

import http.HttpHeaders;
import httpserver.HttpRequest;
import httpserver.HttpResponse;
import httpserver.HttpServer;
import httpserver.RequestCallback;

class BrowserMirrorServer {
    private Logger logger;
    private int port;
    private HttpServer httpServer;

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

    boolean start() {
        synchronized (this) {
            if (httpServer == null) {
                if (!loadResources()) {
                    return false;
                }
                port = 0;
                httpServer = new HttpServer();
                httpServer.addHandler("/", new RequestCallback() {
                    @Override
                    public void onRequest(HttpRequest request, HttpResponse response) {
                        handleIndexRequest(request, response);
                    }
                });
                httpServer.addHandler("/favicon.ico", new RequestCallback() {
                    @Override
                    public void onRequest(HttpRequest request, HttpResponse response) {
                        handleIconRequest(request, response);
                    }
                });
                httpServer.addHandler("/screen_image.mjpeg", new RequestCallback() {
                    @Override
                    public void onRequest(HttpRequest request, HttpResponse response) {
                        handleMirrorRequest(request, response);
                    }
                });
                ListeningSocket serverSocket = httpServer.listen(8000);
                if (serverSocket != null) {
                    port = serverSocket.getLocalPort();
                    logger.debug("BrowserMirrorServer start successfully, port:" + port);
                    return true;
                }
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

    private boolean loadResources() {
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

    private void handleIndexRequest(HttpRequest request, HttpResponse response) {
        logger.debug("handleIndexRequest");
        response.setCode(200);
        HttpHeaders headers = response.getHeaders();
        headers.add("Content-Type", "text/html");
        headers.add("Connection", "close");
        response.sendText(indexHtml);
        response.end();
    }

    private void handleIconRequest(HttpRequest request, HttpResponse response) {
        logger.debug("handleIconRequest");
        response.setCode(200);
        HttpHeaders headers = response.getHeaders();
        headers.add("Connection", "close");
        response.sendBytes("image/png", faviconBytes);
        response.end();
    }

    private void handleMirrorRequest(HttpRequest request, HttpResponse response) {
        logger.info("handleMirrorRequest");
        response.setCode(200);
        HttpHeaders headers = response.getHeaders();
        headers.add("Content-Type", "multipart/x-mixed-replace; boundary=y5exa7CYPPqoASFONZJMz4Ky");
        headers.add("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");
        headers.add("Pragma", "no-cache");
        headers.add("Connection", "keep-alive");
        headers.add("Transfer-Encoding", "");
        response.writeHead();
        // The response stays open; the mirror core streams the frames into it
        mirror.addClientConnection(response);
    }
}
