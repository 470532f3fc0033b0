/*
 * Serves registered local media files and proxied remote URLs over a small HTTP server on a port
 * chosen from 18990 to 19089. Callers add entries with register for local paths or createUrl for
 * remote ones; start installs GET and HEAD handlers that map each request path to a Resource
 * through resolve. GET answers images as re-encoded JPEGs downsampled by decodeBitmap, /thumbnail
 * paths as the file's embedded cover picture, other local files as they are, and remote entries
 * through RedirectStreamer; HEAD returns headers only. Unknown paths, unreadable files and failed
 * decodes get 404.
 */
package app.media.server;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import app.http.HttpHandler;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.http.HttpServer;
import app.net.MediaUtil;

import com.koushikdutta.async.AsyncServerSocket;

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

/**
 * 本地媒体服务，基于HttpServer
 */
public class LocalMediaServer {

    private Logger log = Logger.getLogger("LocalMediaServer");
    private HttpServer server;
    /**
     * The constructor adds a random offset of 0 to 99, and start replaces the value with the
     * socket's actual port when listen returns one.
     */
    private int port = 18990; //18990-19089

    /**
     * Static, so changing it affects every instance at the next image request.
     */
    public static int jpegQuality = 1; //0=low,1=default(lower quality),2=high
    private static int maxPixels = 8294400; //大于此像素的图片将被降采样

    // 已注册的资源，key为本地路径或生成的文件名
    private Map<String,Resource> resources;


    public LocalMediaServer() throws IOException {
        // Keys are either local paths from register or generated file names from createUrl; one
        // map serves both kinds of lookup in resolve.
        resources = new HashMap<>();
        port += new Random().nextInt(100);
    }

    /**
     * Decodes the file in two passes: the first reads only the dimensions to pick a power-of-two
     * sample size, the second decodes in RGB_565, which uses 2 bytes per pixel. Returns null when
     * decoding fails or runs out of memory, which the GET handler answers with 404.
     */
    public Bitmap decodeBitmap(String path,int outWidth, int outHeight, int rotation){
        Bitmap bitmap = null;
        rotation += exifRotation(path);
        // The EXIF angle is added to the caller's angle; for example 90 plus an EXIF 270 gives
        // 360, which becomes 0 and skips rotation.
        rotation %= 360;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = sampleSize(options.outHeight, options.outWidth);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                // Rotation happens only when the decoded size differs from outWidth by outHeight
                // and the combined angle is not 0.
                if (outHeight != bitmap.getHeight() || outWidth != bitmap.getWidth()) {
                    if (rotation != 0) {
                        Bitmap b = bitmap;
                        bitmap = rotate(bitmap, rotation, outWidth, outHeight);
                        b.recycle();
                    }
                }
            }
        }catch (OutOfMemoryError e){
            log.debug("Decode local file: OutOfMemoryError");
            e.printStackTrace();
            return null;
        }

        return  bitmap;
    }

    /**
     * Maps a request path to a registered Resource by trying, in order: an exact key, the
     * URL-decoded path, a /thumbnail prefix over a registered local file, and for /path= requests
     * the generated name after the prefix. Returns null when nothing matches; a null uuid yields a
     * Resource with a null path, which the GET handler answers with 404.
     */
    public Resource resolve(String uuid){
        if (null == uuid){
            return new Resource(uuid, false);
        }
        if (resources.containsKey(uuid)) {
            return resources.get(uuid);
        }
        if (!uuid.startsWith("/path=")) {
            String url = "";
            try{
                // Request paths may arrive percent-encoded; decoding lets /a%20b.jpg match a path
                // registered as /a b.jpg.
                url = URLDecoder.decode(uuid, "UTF-8");
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
            if (resources.containsKey(url)) {
                return resources.get(url);
            }
            if (url.startsWith("/thumbnail")) {
                Resource base = resources.get(url.replace("/thumbnail", ""));
                if (base != null && !base.isRemote) {
                    // The new Resource keeps the /thumbnail prefix in its path so the handlers
                    // know to serve the embedded cover, and copies the base file's rotation.
                    return new Resource(url, false, base.rotation);
                }
            }
            return null;
        }else{
            // Splitting "/path=123.mp4" on "path=" gives "/" and "123.mp4", the name createUrl
            // stored.
            String[] s = uuid.split("path=");
            if (resources.containsKey(s[1])){
                return resources.get(s[1]);
            }
        }
        return null;
    }

    /**
     * Registers originalUrl as a remote resource.
     * @return fileUrl(http://203.0.113.9:18990/path={timestamp}.mp4)
     */
    public String createUrl(String address, String originalUrl) {
        String newUrl = "http://" + address + ":" + port + "/path=";
        // The name comes from the current millisecond, so two calls in the same millisecond share
        // a key and the second entry replaces the first.
        String name = System.currentTimeMillis() + ".mp4";
        newUrl += name;
        resources.put(name, new Resource(originalUrl, true));
        return newUrl;
    }

    /**
     * Reads the EXIF orientation tag and maps the rotate-90, 180 and 270 values to degrees; any
     * other orientation, a file without EXIF or a read error gives 0.
     */
    public int  exifRotation(String path) {
        int rotate = 0;
        try {
            ExifInterface ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        }catch (Exception e){
        }

        return rotate;
    }

    /**
     * 提取媒体文件内嵌封面
     */
    public InputStream embeddedArt(File file) {
        // Returns null when the file has no embedded picture, the picture is empty, or extraction
        // throws; the retriever is released in every case.
        final MediaMetadataRetriever retriever =  new MediaMetadataRetriever();
        InputStream stream = null;
        try{
            retriever.setDataSource(file.getAbsolutePath());
            byte[] data = retriever.getEmbeddedPicture();
            if( data != null ) {
                if(data.length > 0) {
                    stream = new ByteArrayInputStream(data);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            retriever.release();
        }
        return stream;
    }

    /**
     * Doubles until the pixel count divided by the square of the sample size is at most maxPixels.
     * For example, 4000x3000 is 12,000,000 pixels, which gives 2 (3,000,000).
     */
    private int sampleSize(int h, int w){
        int sampleSize = 1;
        while(h*w/(sampleSize*sampleSize) > maxPixels){
            sampleSize *= 2;
        }

        return sampleSize;
    }
    /**
     * Maps the static setting to a JPEG quality: 2 gives 100, 1 gives 70, 0 gives 50, and any
     * other value gives 60.
     */
    private int jpegQuality(){
        int quality = 60;
        switch (jpegQuality){
            case 2:
                quality = 100;
                break;
            case 1:
                quality = 70;
                break;
            case 0:
                quality = 50;
                break;
        }

        return quality;
    }

    /**
     * Returns a rotated copy made with a filtered matrix transform; the source bitmap is recycled
     * whenever the copy is a different object, so callers must not reuse it.
     */
    public Bitmap rotate(Bitmap bitmap, int degree, int w, int h) {
        int w0 = bitmap.getWidth();
        int h0 = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, w0, h0, mtx, true);
        if (rotated != bitmap && !bitmap.isRecycled()) bitmap.recycle();
        return rotated;
    }

    public void start() {
        server = new HttpServer();
        // The pattern .* matches every path, so one handler serves all GET requests and relies on
        // resolve to pick the resource.
        server.get(".*", new HttpHandler() {
            @Override
            public void handle(HttpRequest request, HttpResponse response) {
                String uuid;
                uuid = request.getPath();
                log.debug("AsyncHttpServer:get: " + uuid);
                final Resource res = resolve(uuid);

                String realPath = res != null ? res.path : null;
                // An unresolved path or a Resource with a null or empty path, such as the one
                // resolve returns for a null uuid, ends here as 404.
                if (realPath == null || realPath.isEmpty()){
                    response.code(404);
                    response.end();
                    return;
                }

                // 200 is set before proxying; RedirectStreamer may change it to 404 or to the
                // upstream's error status, and it ends the response itself.
                if (res.isRemote){
                    response.code(200);
                   RedirectStreamer.streamRemote(realPath, "GET", request, response);
                    return;
                }

                boolean embedded = false;
                // A /thumbnail prefix means the cover picture embedded in the file after the
                // prefix, not the file itself.
                if (realPath.startsWith("/thumbnail")){
                    embedded = true;
                    realPath = realPath.replace("/thumbnail", "");
                }
                File file = new File(realPath);
                if (file.exists() && file.canRead()){
                    response.code(200);

                    String mime = MediaUtil.getMimeType(realPath);
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    // Image files are re-encoded to JPEG below, so their content type is fixed to
                    // image/jpeg whatever the source format.
                    if (mime.startsWith("image")){
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Interactive");
                        response.getHeaders().add("CONTENT-TYPE",  "image/jpeg");
                    }else{
                        response.getHeaders().add("CONTENT-TYPE",  mime);
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    }

                    if (embedded){
                        InputStream stream = embeddedArt(file);
                        if (stream != null){
                            try {
                                // For a ByteArrayInputStream, available() returns the whole
                                // picture size, which serves as the content length.
                                response.sendStream(stream, stream.available());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }else{
                            response.code(404);
                            response.end();
                        }
                    }else if (mime.startsWith("image")){
                        Bitmap bitmap = null;
                        int rotation = res.rotation;
                        int outWidth = 1280, outHeight = 720;
                        bitmap = decodeBitmap(realPath, outWidth, outHeight, rotation);
                        if (null != bitmap) {
                            ByteArrayOutputStream baos= new ByteArrayOutputStream();
                            int quality = jpegQuality();
                            // Quality follows the static jpegQuality setting; the compressed bytes
                            // are held in memory so their exact length can be sent.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                            byte[] bytes = baos.toByteArray();
                            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                            bitmap.recycle();
                            response.sendStream(stream, bytes.length);
                        }else{
                            response.code(404);
                            response.end();
                        }
                    }else{
                        // Other media types are sent as the file itself with no re-encoding.
                        response.sendFile(file);
                    }
                }else{
                    response.code(404);
                    response.end();
                }
            }
        });

        // HEAD checks the registered local file and answers with headers only; remote resources
        // are passed to RedirectStreamer.
        server.addAction("HEAD", ".*", new HttpHandler() {
            @Override
            public void handle(HttpRequest request, HttpResponse response) {
                String uuid;
                uuid = request.getPath();
                log.debug("AsyncHttpServer:head: " + uuid);

                final Resource res = resolve(uuid);

                // The decoded request path, not res.path, names the file checked below for local
                // entries without the /thumbnail prefix.
                String realPath = Uri.decode(uuid);
                if (res == null || realPath == null || realPath.isEmpty()){
                    response.code(404);
                    response.end();
                    return;
                }

                if (res.isRemote){
                    response.code(200);
                    RedirectStreamer.streamRemote(res.path, "HEAD", request, response);
                    return;
                }
                // The /thumbnail prefix names the file that holds the embedded cover.
                String filePath = res.path.startsWith("/thumbnail") ? res.path.replace("/thumbnail", "") : realPath;

                File file = new File(filePath);
                if (file.exists() && file.canRead()){
                    response.code(200);
                    response.getHeaders().set("SERVER", "android/4.0 UPnP/1.0 DLNADOC/1.50 Nero-Mobile/1.0");
                    Time nowTime = new Time();
                    nowTime.setToNow();
                    response.getHeaders().add("DATE", nowTime.toString());
                    response.getHeaders().add("ACCEPT-RANGES", "bytes");
                    // These headers describe the GET reply; writeHead sends them with no body and
                    // end closes the exchange.
                    response.getHeaders().add("TRANSFER-ENCODING", "chunked");
                    response.getHeaders().add("CONNECTION","Keep-Alive");
                    response.writeHead();
                }else{
                    response.code(404);
                }

                response.end();
            }

        });

        // When listen returns a socket, port takes its actual local port, so getPort reports the
        // bound value.
        AsyncServerSocket ret = server.listen(port);
        if (ret != null) port = ret.getLocalPort();
    }

    /**
     * 使用java.io.path作为参数
     */
    public void register(String uuid, int rotation){
        // Path and key are the same string, so a request for that exact path resolves directly;
        // registering a path again replaces its earlier rotation.
        resources.put(uuid, new Resource(uuid,false, rotation));
    }

    public void stop() {
        // Calling stop before start does nothing, since the server has not been created.
        if (null != server){
            server.stop();
        }
    }

    public int getPort() {
        return port;
    }
    
    /**
     * Holds a file path or remote URL, whether it is remote, and an extra rotation in degrees that
     * stays 0 unless the three-argument constructor sets it.
     */
    public class Resource{
        public Resource(String path, boolean isRemote){
            this.path = path;
            this.isRemote = isRemote;
        }
        public Resource(String path, boolean isRemote, int rotation){
            this.path = path;
            this.isRemote = isRemote;
            this.rotation = rotation;
        }

        String path;
        int rotation = 0;
        boolean isRemote;
    }
}
