/*
 * Stand-in for the TV album service (the album app on a TV, not in this tree): an HTTP server on 127.0.0.1 that
 * keeps an album in a folder (one sub-folder per sending phone) and answers the endpoints the phone side calls:
 * device list, file list (v1 and v2), thumbnails, delete, slideshow order and show time, upload init/chunk,
 * and a PC's download list and download. Thumbnails are open; the rest answer in the {"code","msg","result"}
 * envelope, and a request whose Device-Id was not paired gets UnPairedClient. Like a receiver, it answers GET / with its
 * device info (client type TV, its id and name, its own port as album port, whether the asking phone is paired) and
 * GET /pair by pairing the phone in its Device-Id header. The search service finds it when it listens on the port it
 * probes (6001); the app then reaches it through the target's ip and album port.
 */
package standin;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AlbumService {
    private final File root;
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final Set<String> pairedIds = new HashSet<>();
    private final Map<String, File> uploads = new HashMap<>();
    private String orderMode = "Ascending";
    private String showTime = "2000";
    private HttpServer server;

    public AlbumService(File root, String name) {
        this.root = root;
        this.name = name;
    }

    public void pair(String deviceId) {
        pairedIds.add(deviceId);
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getOrderMode() {
        return orderMode;
    }

    public String getShowTime() {
        return showTime;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String deviceId = ex.getRequestHeaders().getFirst("Device-Id");
        try {
            if (path.equals("/")) {
                reply(ex, 0, "OK", new JSONObject().put("client_type", ScreenMirrorProto.ClientType.TV.getNumber()).put("device_Id", id)
                        .put("device_name", name).put("album_port", server.getAddress().getPort()).put("is_paired", pairedIds.contains(deviceId) ? 1 : 2));
            } else if (path.equals("/pair")) {
                pairedIds.add(deviceId);
                reply(ex, 0, "OK", new JSONObject().put("pair_result", 1).put("Device-Id", id).put("Device-Name", name));
            } else if (path.equals("/file/thumbnail") && isInAlbum(new File(query.get("path")))) {
                raw(ex, Files.readAllBytes(new File(query.get("path")).toPath()));
            } else if (deviceId == null || !pairedIds.contains(deviceId)) {
                reply(ex, GeneralProto.GeneralError.UnPairedClient.getNumber(), "Unpaired Device", null);
            } else if (path.equals("/file/download")) {
                raw(ex, Files.readAllBytes(new File(URLDecoder.decode(ex.getRequestHeaders().getFirst("Path"), "UTF-8")).toPath()));
            } else {
                reply(ex, 0, "OK", route(path, query, body, deviceId, ex));
            }
        } catch (Exception e) {
            reply(ex, GeneralProto.GeneralError.Unknown.getNumber(), String.valueOf(e), null);
        }
    }

    private Object route(String path, Map<String, String> query, byte[] body, String deviceId, HttpExchange ex) throws Exception {
        switch (path) {
            case "/device/list": {
                JSONArray devices = new JSONArray();
                for (File dir : folders()) {
                    devices.put(new JSONObject().put("id", devices.length() + 1).put("key", dir.getName()).put("name", dir.getName()).put("type", "Android"));
                }
                return new JSONObject().put("devices", devices);
            }
            case "/file/list":
                return list(query.get("id"), Integer.parseInt(query.get("index")), Integer.parseInt(query.get("count")));
            case "/v2/file/list": {
                JSONObject args = new JSONObject(new String(body, "UTF-8"));
                return list(args.optString("id", null), args.getInt("index"), args.getInt("count"));
            }
            case "/file/delete": {
                JSONArray files = new JSONObject(new String(body, "UTF-8")).getJSONArray("files");
                JSONArray failed = new JSONArray();
                for (int i = 0; i < files.length(); i++) {
                    File file = new File(files.getString(i));
                    if (!isInAlbum(file) || !file.delete()) {
                        failed.put(new JSONObject().put("path", files.getString(i)));
                    }
                }
                return new JSONObject().put("files", failed);
            }
            case "/setting/order-mode/get":
                return new JSONObject().put("result", orderMode);
            case "/setting/order-mode/set":
                orderMode = new String[]{"Ascending", "Descending", "Random"}[Integer.parseInt(query.get("mode"))];
                return new JSONObject().put("result", orderMode);
            case "/setting/show-time/get":
                return new JSONObject().put("result", showTime);
            case "/setting/show-time/set":
                showTime = String.valueOf(Integer.parseInt(query.get("time")));
                return new JSONObject().put("result", showTime);
            case "/file/download_list": {
                JSONArray paths = new JSONArray();
                for (File file : albumFiles(null)) {
                    paths.put(new JSONObject().put("relative_path", file.getParentFile().getName() + "/" + file.getName())
                            .put("path", file.getAbsolutePath()).put("name", file.getName()).put("is_folder", false)
                            .put("length", file.length()).put("last_modified", file.lastModified())
                            .put("mime_type", java.net.URLConnection.guessContentTypeFromName(file.getName())));
                }
                return new JSONObject().put("paths", paths);
            }
            case "/file/upload/init": {
                JSONObject info = new JSONObject(new String(body, "UTF-8"));
                File dir = new File(root, deviceId);
                dir.mkdirs();
                File target = new File(dir, new File(info.getString("name")).getName());
                if (target.exists() && target.length() == info.getLong("length")) {
                    return new JSONObject().put("save_path", target.getAbsolutePath());
                }
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, target);
                new FileOutputStream(target).close();
                return new JSONObject().put("upload_id", uploadId);
            }
            case "/file/upload/chunk": {
                File target = uploads.get(query.get("upload_id"));
                String[] range = ex.getRequestHeaders().getFirst("Content-Range").split("[ -/]");
                if (target == null || Long.parseLong(range[1]) != target.length()) {
                    throw new IOException("unknown upload or chunk out of order");
                }
                try (OutputStream out = new FileOutputStream(target, true)) {
                    out.write(body);
                }
                if (target.length() == Long.parseLong(range[3])) {
                    uploads.remove(query.get("upload_id"));
                    return new JSONObject().put("save_path", target.getAbsolutePath());
                }
                return new JSONObject();
            }
            default:
                throw new IOException("Function not exist: " + path);
        }
    }

    private JSONObject list(String deviceKey, int index, int count) throws Exception {
        List<File> files = albumFiles(deviceKey);
        JSONArray page = new JSONArray();
        for (int i = index; i < Math.min(files.size(), index + count); i++) {
            File file = files.get(i);
            String mime = java.net.URLConnection.guessContentTypeFromName(file.getName());
            page.put(new JSONObject().put("path", file.getAbsolutePath()).put("length", file.length())
                    .put("mediaType", mime != null && mime.startsWith("video") ? 1 : 0).put("duration", 0));
        }
        return new JSONObject().put("total", files.size()).put("index", index).put("count", page.length()).put("files", page);
    }

    private List<File> folders() {
        File[] dirs = root.listFiles(File::isDirectory);
        List<File> list = dirs == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(dirs));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private List<File> albumFiles(String deviceKey) {
        List<File> list = new ArrayList<>();
        for (File dir : folders()) {
            File[] files = dir.listFiles(File::isFile);
            if ((deviceKey == null || deviceKey.isEmpty() || deviceKey.equals(dir.getName())) && files != null) {
                list.addAll(Arrays.asList(files));
            }
        }
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    private boolean isInAlbum(File file) {
        return file.getAbsoluteFile().toPath().normalize().startsWith(root.getAbsoluteFile().toPath().normalize());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String msg, Object result) throws IOException {
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("code", code).put("msg", msg);
            if (result != null) {
                envelope.put("result", result);
            }
        } catch (Exception ignored) {
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        raw(ex, envelope.toString().getBytes("UTF-8"));
    }

    private static void raw(HttpExchange ex, byte[] data) throws IOException {
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
