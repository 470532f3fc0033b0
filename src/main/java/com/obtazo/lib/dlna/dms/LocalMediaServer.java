/*
 * Serves local media files and relayed remote streams over HTTP so DLNA renderers can fetch them.
 * Callers register entries through addImageNode or getRedirectHttpUrl, which fill the shared links
 * map, and start binds the server. Each GET or HEAD path is resolved by getFilePath to a
 * LinkObject. Redirect entries are relayed through RedirectStreamer. Images are decoded,
 * downsampled, rotated and re-encoded as JPEG, "/thumbnail" paths return a media file's embedded
 * picture, and anything else is sent as the raw file. URLs from getRedirectHttpUrl carry the port
 * current at that call, which start may replace with the bound port.
 */
package com.obtazo.lib.dlna.dms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;

import app.media.server.RedirectStreamer;

import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import media.MediaUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

public class LocalMediaServer {
    private Logger Log4j = Logger.getLogger(LocalMediaServer.class);
    private AsyncHttpServer mServer;
    /**
     * Replaced in the constructor by a random port in 18990..19089, and again in start by the port
     * actually bound.
     */
    private int mPort = 18990;
    private static float MaxImageLength = 1920 * 2;
    /**
     * Pixel-count ceiling for decoding: 4096 × 2025 = 8,294,400 pixels; getBitmapInSampleSize
     * downsamples until an image fits under it.
     */
    private static int MaxImageSize = 4096 * 2025;
    /**
     * Selects the JPEG quality in getCompressValue: 0, 1 and 2 map to 50, 70 and 100, and any
     * other value gives 60. It is static, so it applies to every server instance.
     */
    public static int sQuality = 1;
    /**
     * One servable entry: url is a local file path, or a remote URL to relay when isNeedRedirect
     * is true; rotateAngle is added to the EXIF rotation when the entry is an image.
     */
    public class LinkObject {
        String url;
        boolean isNeedRedirect;
        int rotateAngle = 0;
        public LinkObject(String url, boolean isNeedRedirect) {
            this.url = url;
            this.isNeedRedirect = isNeedRedirect;
        }

        public LinkObject(String url, boolean isNeedRedirect, int rotateAngle) {
            this.url = url;
            this.isNeedRedirect = isNeedRedirect;
            this.rotateAngle = rotateAngle;
        }
    }

    private int getCompressValue() {
        switch (sQuality) {
            case 0:
                return 50;
            case 1:
                return 70;
            case 2:
                return 100;
        }
        return 60;
    }

    /**
     * Keys are either absolute local paths from addImageNode or generated "<millis>.mp4" names
     * from getRedirectHttpUrl; getFilePath checks here before falling back to storage paths.
     */
    private Map<String, LinkObject> links = new HashMap<String, LinkObject>();

    public LocalMediaServer() throws IOException {
        // Random offset of 0..99 above 18990, so instances started close together are likely to
        // try different ports.
        mPort = 18990 + new Random().nextInt(100);
    }

    public void start()  {
        mServer = new AsyncHttpServer();
        mServer.get(".*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String url = request.getPath();
                Log4j.debug("AsyncHttpServer:get: " + url);

                LinkObject link = getFilePath(url);
                // getFilePath yields null for unknown or out-of-storage paths, which ends in the
                // 404 below.
                url = link != null ? link.url : null;

                if (url == null || url.isEmpty()) {
                    response.code(404);
                    response.end();
                    return;
                }

                // Redirect entries are relayed from the remote URL, and RedirectStreamer writes
                // the rest of the response.
                if (link.isNeedRedirect) {
                    response.code(200);
                    RedirectStreamer.streamRemote(url, "GET", request, response);
                    return;
                }

                boolean isThumb = false;

                // "/thumbnail/storage/x.mp3" becomes "/storage/x.mp3" and is answered with that
                // file's embedded artwork instead of its content.
                if (url.startsWith("/thumbnail")) {
                    isThumb = true;
                    url = url.replace("/thumbnail", "");
                }
                File file = new File(url);

                if (!(file.exists() && file.canRead())) {
                    response.code(404);
                    response.end();
                } else {
                    response.code(200);
                    String mimeType = MediaUtil.getMimeType(url);
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG","DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    // Full images are re-encoded as JPEG below, so the declared type is image/jpeg
                    // whatever the source format.
                    if (mimeType.startsWith("image")) {
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG","Interactive");
                        response.getHeaders().add("CONTENT-TYPE","image/jpeg");
                    } else {
                        response.getHeaders().add("CONTENT-TYPE",mimeType);
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG","Streaming");
                    }

                    if (isThumb) {
                        // loadData returns null when the file has no embedded picture or cannot be
                        // read, which becomes a 404. available() on a ByteArrayInputStream is the
                        // whole remaining length, so it serves as the content length.
                        InputStream is = loadData(file);
                        if (is != null) {
                            try {
                                response.sendStream(is, is.available());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            response.code(404);
                            response.end();
                        }
                    } else {
                        if (mimeType.startsWith("image")) {
                            int rotateAngle = link.rotateAngle;
                            // These sizes only let decodeSampleBitmapFromFile return an unrotated
                            // bitmap early when it already has exactly this size; the sample size
                            // itself comes from MaxImageSize.
                            int reqWidth = 1280, reqHeight = 720;

                            int newSize = 0;

                            Bitmap bm = decodeSampleBitmapFromFile(url, reqWidth, reqHeight, rotateAngle);

                            if (bm != null) {

                                ByteArrayOutputStream compressOut = new ByteArrayOutputStream();
                                int quality = getCompressValue();
                                // The image is encoded fully into memory so its exact byte length
                                // can be sent as the content length.
                                bm.compress(Bitmap.CompressFormat.JPEG, quality, compressOut);

                                byte[] dataStream = compressOut.toByteArray();
                                newSize = dataStream.length;
                                ByteArrayInputStream is = new ByteArrayInputStream(dataStream);
                                // The pixels are no longer needed once encoded, so the bitmap is
                                // freed before the bytes are streamed.
                                bm.recycle();
                                response.sendStream(is, newSize);
                            } else {
                                response.code(404);
                                response.end();
                            }

                        } else {
                            response.sendFile(file);
                        }

                    }
                }
            }
        });

        // HEAD answers with status and headers only (server, date, range support, keep-alive) and
        // never sends a body.
        mServer.addAction("HEAD", ".*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String url = request.getPath();
                Log4j.debug("AsyncHttpServer:head: " + url);
                LinkObject link = getFilePath(url);
                if (link != null && link.isNeedRedirect) {
                    response.code(200);
                    RedirectStreamer.streamRemote(link.url, "HEAD", request, response);
                    return;
                }

                // Decodes the raw request path itself rather than using link.url, then strips the
                // thumbnail prefix the same way GET does.
                String decodedUrl = Uri.decode(url);
                if (link == null || TextUtils.isEmpty(decodedUrl)) {
                    response.code(404);
                    response.end();
                    return;
                }
                url = decodedUrl.startsWith("/thumbnail") ? decodedUrl.replace("/thumbnail", "") : decodedUrl;

                File file = new File(url);

                if (!(file.exists() && file.canRead())) {
                    response.code(404);
                } else {
                    response.code(200);
                    response.getHeaders().set("SERVER", "android/4.0 UPnP/1.0 DLNADOC/1.50 Nero-Mobile/1.0");
                    Time time = new Time();
                    time.setToNow();
                    response.getHeaders().add("DATE", time.toString());
                    response.getHeaders().add("ACCEPT-RANGES", "bytes");
                    response.getHeaders().add("TRANSFER-ENCODING", "chunked");
                    response.getHeaders().add("CONNECTION", "Keep-Alive");
                    // writeHead sends the headers; the end() below closes the response in both the
                    // 200 and 404 cases.
                    response.writeHead();
                }
                response.end();
            }
        });

        // When listen succeeds, the socket's local port replaces mPort so getPort and later
        // redirect URLs match what is bound; on null, mPort keeps the requested value.
        AsyncServerSocket socket = mServer.listen(mPort);
        if (socket != null) {
            mPort = socket.getLocalPort();
        }
    }

    /**
     * Does nothing if start was never called.
     */
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    public int getPort() {
        return mPort;
    }


    /**
     * Reads a media file's embedded picture, such as album art, through MediaMetadataRetriever.
     * Returns a stream over those bytes, or null when there is none or setDataSource fails; the
     * finally block releases the retriever on every path.
     */
    public InputStream loadData(File file) {
        byte[] data;
        InputStream is = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            data = mmr.getEmbeddedPicture();
            if (data != null && data.length > 0) {
                is = new ByteArrayInputStream(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return is;
    }

    /**
     * 按采样率解码图片，并按 EXIF 方向与额外角度旋转
     */
    public Bitmap decodeSampleBitmapFromFile(String filePath, int reqWidth, int reqHeight, int extraRotate) {
        int rotateAngle = getRotateValue(filePath);
        // EXIF and extra rotation are summed modulo 360, e.g. 270 + 180 = 450 gives 90.
        rotateAngle = (rotateAngle + extraRotate) % 360;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int height = options.outHeight;
        int width = options.outWidth;

        options.inSampleSize =getBitmapInSampleSize(height,width);

        // RGB_565 uses 2 bytes per pixel instead of 4, halving memory at the cost of alpha and
        // some colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null) {
                return null;
            }

            if (rotateAngle == 0 && reqHeight == bitmap.getHeight() && reqWidth == bitmap.getWidth()) {
                return bitmap;
            }

            // rotateBitmap already recycles the source when it creates a new bitmap, so the
            // isRecycled check keeps it from being recycled twice.
            if (rotateAngle != 0) {
                Bitmap rbBitmap = rotateBitmap(bitmap, rotateAngle, reqWidth, reqHeight);
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = rbBitmap;
            }
            return bitmap;
        } catch (OutOfMemoryError ex) {
            Log4j.debug("Decode local file: OutOfMemoryError");
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees; only the three pure rotations are
     * recognised, so mirrored orientations, a missing tag or any read error give 0.
     */
    public int getRotateValue(String filePath) {
        int attribute = 0;
        try {
            ExifInterface exifInterface;
            exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    attribute = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    attribute = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    attribute = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return attribute;
    }

    /**
     * Doubles the sample size until the downsampled pixel count fits MaxImageSize. Example: 8000 ×
     * 6000 = 48,000,000 pixels; at 2 it is 12,000,000, still above 8,294,400, and at 4 it is
     * 3,000,000, so 4 is returned.
     */
    private int getBitmapInSampleSize(int height,int width) {
        int inSampleSize = 1;
        while (height * width / (inSampleSize * inSampleSize) > MaxImageSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * 旋转图片
     */

    public Bitmap rotateBitmap(Bitmap bmp, int rotateAngle, int width, int height) {
        // The output size follows the source dimensions, with width and height swapped for 90 or
        // 270 degrees.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateAngle);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);
        // createBitmap can hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bmp) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return rotated;
    }


    /**
     * Resolves a request path in order: an exact key in links, then, for "/path=" paths, the name
     * after it, and otherwise the URL-decoded path if it lies under shared storage. A decoded
     * result keeps any "/thumbnail" prefix so the GET handler can still detect it.
     */
    public LinkObject getFilePath(String url) {
        if (url == null) {
            return (new LinkObject(url, false));
        }
        if (links.containsKey(url)) {
            return links.get(url);
        }
        if (!url.startsWith("/path=")) {
            String decodedUrl = "";
            try {
                decodedUrl = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String filePath = decodedUrl.startsWith("/thumbnail") ? decodedUrl.replace("/thumbnail", "") : decodedUrl;
            return isInStorage(filePath) ? new LinkObject(decodedUrl, false) : null;
        } else {
            // "/path=1234.mp4" splits into "/" and "1234.mp4", and the second part is the key
            // getRedirectHttpUrl stored.
            String[] fileName = url.split("path=");
            if (links.containsKey(fileName[1])) {
                return links.get(fileName[1]);
            }
        }
        return null;
    }

    /**
     * Unregistered paths name cast files by their absolute path; only files on the shared storage
     * volumes are served.
     */
    private static boolean isInStorage(String path) {
        // getStorageDirectory exists from Android R; earlier versions use the fixed /storage root.
        File storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getStorageDirectory() : new File("/storage");
        try {
            // Canonical paths resolve ".." segments and symlinks before the prefix test, and the
            // trailing separator keeps a sibling such as "/storage2" from matching.
            return new File(path).getCanonicalPath().startsWith(storage.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public String getRedirectHttpUrl(String ip, String url) {
        String urlBase = "http://" + ip + ":" + mPort + "/path=";
        String shortName = System.currentTimeMillis() + ".mp4";
        String redirectUrl = urlBase + shortName;
        links.put(shortName, new LinkObject(url, true));
        return redirectUrl;
    }

    /**
     * Registers a local image under its own path, so a request for that exact path is served with
     * rotateAngle added to the EXIF rotation.
     */
    public void addImageNode(String localPath, int rotateAngle) {
        links.put(localPath, new LinkObject(localPath, false, rotateAngle));
    }


}
