/*
 * Receives chunked file uploads from paired devices and stores each file under a per-device folder
 * in the app's external files directory, then copies finished files into the shared media store.
 * processRequest checks the Device-Id header and pairing, then routes /file/upload/init to
 * initUpload and /file/upload/chunk to uploadChunk. initUpload reserves a target name and an empty
 * temp file under a random upload id, and uploadChunk appends byte ranges in order and renames the
 * temp file when the last byte arrives. The pending-upload map ties these two steps together.
 * init(Context) has to run before any request, since it sets the context, executor and media
 * scanner that the handlers use.
 */
package com.obtazo.swiftlink.mirror.fileTransfer;

import http.HttpResponseBuilder;
import fi.iki.elonen.NanoHTTPD;
import app.network.CommonUtils;
import app.network.JsonUtil;
import app.util.FileUtils;
import app.network.Payload;
import app.network.PermissionUtil;
import app.util.MediaSaver;

import org.greenrobot.eventbus.EventBus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Singleton that also acts as its own media scanner client, so the scanner's connection state
 * reaches it through onMediaScannerConnected.
 */
public class FileTransferManager2 implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = "FileTransferManager_new";
    private Logger logger = Logger.getLogger(TAG);

    private Context context = null;
    /**
     * Raw list of File objects filled by scanFiles and by completed uploads; the code here only
     * ever adds to it.
     */
    private CopyOnWriteArrayList fileList;
    /**
     * Becomes true once the scanner connection is up; until then uploadChunk skips the direct
     * scanFile call and relies on the broadcast alone.
     */
    private AtomicBoolean mediaScannerConnected = new AtomicBoolean(false);
    private MediaScannerConnection mediaScanner;
    /**
     * Maps each upload id returned by initUpload to its state. An entry is removed only after a
     * successful rename, so an entry also keeps its target name reserved. Request threads share
     * it, hence the synchronized wrapper.
     */
    private Map<String, UploadInfo> pendingUploads;
    /**
     * Two-thread pool created in init; it runs the media-store copy and the delayed delete of the
     * local file.
     */
    private ScheduledExecutorService executor;
    private FileTransferCallback callback;

    public void setCallback(FileTransferCallback cb) {
        callback = cb;
    }

    public void clearCallback() {
        callback = null;
    }

    private void notifyCallback(MediaSaver.MediaType type, String Path) {
        if (callback != null) {
            callback.onResult(type, Path);
        }
    }

    public interface FileTransferCallback {
        void onResult(MediaSaver.MediaType type, String localPath);
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile FileTransferManager2 instance;

    /**
     * Sets up only the collections; everything that needs a Context waits for init.
     */
    private FileTransferManager2() {
        pendingUploads = Collections.synchronizedMap(new HashMap<>());
        fileList = new CopyOnWriteArrayList();
    }

    /**
     * The outer null check skips the class lock once the instance exists; the inner check stops
     * two threads that both saw null from creating two instances.
     */
    public static FileTransferManager2 getInstance() {
        if (instance == null) {
            synchronized (FileTransferManager2.class) {
                if (instance == null)
                    instance = new FileTransferManager2();
            }
        }
        return instance;
    }

    /**
     * Only the first call takes effect, so the executor and scanner are created once; connect()
     * completes asynchronously through onMediaScannerConnected.
     */
    public void init(Context ctx) {
        if (context != null) {
            return;
        }
        context = ctx;
        executor = Executors.newScheduledThreadPool(2);
        mediaScanner = new MediaScannerConnection(context, this);
        mediaScanner.connect();
        scanExistingFiles();
    }


    public static String getDeviceId(String httpRequest) {
        return FileTransferManager2.getHeaderValue(httpRequest, "Device-Id");
    }

    /**
     * Scans the raw request text line by line, takes the first line whose lowercased text contains
     * the header name, and returns the text after that line's last colon, trimmed. For
     * "Content-Range: bytes 0-99/300" it returns "bytes 0-99/300". Returns "" when no line matches
     * or when splitting throws.
     */
    public static String getHeaderValue(String httpRequest, String header) {
        String value = "";
        try {
            String[] tokens = httpRequest.split("\n");
            for (String token : tokens) {
                // The test is a substring match, so a line that contains the header text anywhere
                // matches, and the first match wins.
                if (token.toLowerCase().contains(header.toLowerCase())) {
                    String[] values = token.split(":");
                    value = values[values.length - 1].trim();
                    break;
                }
            }
        } catch (Exception ex) {
            Log.d("AlbumSettingManager", "exception on getHeaderValue, message = "
                    + httpRequest + "; \nKey = " + header + "; \nEx = " + ex);
        }
        return value;
    }

    /**
     * Synchronized so two concurrent inits cannot choose the same free name before either is
     * registered. It returns one of three things: save_path for an identical existing file, a new
     * upload_id, or an error code.
     */
    private synchronized NanoHTTPD.Response initUpload(String body, String deviceId) {
        if (!TextUtils.isEmpty(body)) {
            UploadFileInfo uploadFileInfo = JsonUtil.fromJson(body, UploadFileInfo.class);
            if (uploadFileInfo != null) {
                MirrorApplication application = MirrorApplication.getInstance();
                // A device id that has no known name gives null here and is rejected as
                // InvalidParam.
                String deviceName = application.getDeviceNameById(deviceId, true);
                if (deviceName == null) {
                    return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Invalid device id:" + deviceId);
                }
                File dir = new File(getDeviceDirectory(deviceName));
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return HttpResponseBuilder.create(GeneralProto.GeneralError.CreateFolderFail.getNumber(), "Create folder failed:" + dir.getAbsolutePath());
                    }
                }

                // Only the last path segment is used, so the upload stays inside dir
                String fileName = new File(uploadFileInfo.name).getName();
                File file = new File(dir, fileName);
                int index = 1;
                // Keeps picking a new name while the candidate exists on disk or is reserved by a
                // pending upload. The suffix is always built from the original name, so "a.jpg" is
                // tried as "a_1.jpg", then "a_2.jpg", and so on.
                while (file.exists() || isPendingTarget(file)) {
                    // A file on disk with this name and the announced length counts as already
                    // uploaded: its path is returned and no upload id is created, so the client
                    // sends no chunks. A name that is only reserved does not exist yet and never
                    // matches here.
                    if (file.exists() && file.length() == uploadFileInfo.length) {
                        HttpResponseBuilder httpResponseBuilder = new HttpResponseBuilder();
                        httpResponseBuilder.result.put("save_path", file.getAbsolutePath());
                        return httpResponseBuilder.build();
                    }
                    // lastIndexOf puts the suffix before the final extension, so "x.tar.gz"
                    // becomes "x.tar_1.gz" and "notes" becomes "notes_1".
                    int dotIndex = fileName.lastIndexOf(".");
                    String baseName;
                    if (dotIndex >= 0) {
                        baseName = fileName.substring(0, dotIndex) + "_" + index + fileName.substring(dotIndex);
                    } else {
                        baseName = fileName + "_" + index;
                    }
                    file = new File(dir, baseName);
                    index++;
                }

                // There are two space checks. At least 100 MB must be free whatever the file size,
                // and the free space must also be strictly greater than the announced length. With
                // 150 MB free, a 200 MB upload fails the second check.
                if (dir.getUsableSpace() >= 104857600) {
                    if (dir.getUsableSpace() > uploadFileInfo.length) {

                        // Temp files sit in a hidden ".tmp" folder inside the same device
                        // directory, which keeps the later renameTo within one directory tree.
                        File tempDir = new File(dir, ".tmp");
                        if (!tempDir.exists()) {
                            if (!tempDir.mkdirs()) {
                                return HttpResponseBuilder.create(GeneralProto.GeneralError.CreateFolderFail.getNumber(), "Create folder failed:" + tempDir.getAbsolutePath());
                            }
                        }
                        // The random id both names the temp file and is the key the client sends
                        // back. Any stale file under that name is deleted, because uploadChunk
                        // requires the first chunk to start at the temp file's current length of
                        // 0.
                        String uploadId = CommonUtils.randomUuidString();
                        File tempFile = new File(tempDir, uploadId);
                        if (tempFile.exists()) {
                            if (!tempFile.delete()) {
                                return HttpResponseBuilder.create(GeneralProto.GeneralError.CreateFileFail.getNumber(), "Delete temp file failed:" + tempFile.getAbsolutePath());
                            }
                        }
                        try {
                            // If createNewFile returns false or throws, control falls through to
                            // the CreateFileFail response below.
                            if (tempFile.createNewFile()) {
                                UploadInfo uploadInfo = new UploadInfo();
                                uploadInfo.targetFile = file;
                                uploadInfo.tempFile = tempFile;
                                uploadInfo.uploadFileInfo = uploadFileInfo;

                                logger.debug("uploadInit UploadInfo result; uploadInfo = " + JsonUtil.toJson(uploadInfo));
                                // The entry is registered only after its temp file exists, so each
                                // registered upload starts with an empty temp file.
                                pendingUploads.put(uploadId, uploadInfo);

                                HttpResponseBuilder httpResponseBuilder = new HttpResponseBuilder();
                                httpResponseBuilder.result.put("upload_id", uploadId);

                                logger.debug("uploadInit UploadInfo result ; httpResponse.result = " + JsonUtil.toJson(httpResponseBuilder.result));
                                return httpResponseBuilder.build();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return HttpResponseBuilder.create(GeneralProto.GeneralError.CreateFileFail.getNumber(), "Create temp file failed:" + tempFile.getAbsolutePath());
                    } else {
                        return HttpResponseBuilder.create(GeneralProto.GeneralError.NotEnoughSpace.getNumber(), "No enough space, usable:" + dir.getUsableSpace() + " ,need:" + uploadFileInfo.length);
                    }

                } else {
                    return HttpResponseBuilder.create(GeneralProto.GeneralError.NotEnoughSpace.getNumber(), "No enough space, usable:" + dir.getUsableSpace() + " ,It is smaller than 100MB");
                }
            } else {
                return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Invalid json:" + body);
            }
        } else {
            return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Body is not json");
        }
    }

    /**
     * Iterating a synchronizedMap's values needs the map's own lock, which is taken explicitly
     * here. File.equals compares paths, so the same directory and name count as a match.
     */
    private boolean isPendingTarget(File file) {
        synchronized (pendingUploads) {
            for (UploadInfo info : pendingUploads.values()) {
                if (file.equals(info.targetFile)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies exactly contentLength bytes in reads of at most 1 MiB, so it never reads past the
     * announced length, and stops early if the stream ends. For 2,500,000 bytes the reads are
     * 1,048,576, 1,048,576 and 402,848 (fewer if read returns short counts). Neither stream is
     * closed here.
     */
    public static void copyBody(InputStream inputstream, OutputStream out, String contentLength) throws IOException {
        int bufferSize = 1024 * 1024; //1M
        int totalLength = Integer.valueOf(contentLength);
        int readCount;
        int remain = totalLength;
        BufferedInputStream bis = new BufferedInputStream(inputstream);
        byte[] content = new byte[bufferSize];
        while (remain > 0) {
            readCount = bis.read(content, 0, Math.min(remain, bufferSize));
            if (readCount < 0) {
                // stream ended before the announced length
                break;
            }
            // A zero-byte read leaves remain unchanged, and the loop tries again.
            if (readCount > 0) {
                out.write(content, 0, readCount);
                remain -= readCount;
            }
        }
    }

    /**
     * Chunks must arrive strictly in order, because each range has to start at the temp file's
     * current length. For a 300-byte file the chunks are "bytes 0-99/300", "bytes 100-199/300" and
     * "bytes 200-299/300", and only the last one triggers the rename.
     */
    private NanoHTTPD.Response uploadChunk(String uploadId, String range, String contentLength, InputStream inputstream) {
        UploadInfo uploadInfo = pendingUploads.get(uploadId);
        if (uploadInfo != null) {
            long start = 0, end = 0, total;
            try {
                // Expects "bytes start-end/total". A missing header (""), missing parts or
                // non-numeric values throw and end in the parse-error response.
                String[] strings = range.split(" ")[1].split("/");
                total = Long.valueOf(strings[1]);
                String[] rangeArray = strings[0].split("-");
                start = Long.valueOf(rangeArray[0]);
                end = Long.valueOf(rangeArray[1]);

                // The start must equal the bytes already written, end must not be before start,
                // end must lie inside the file, and total must match the length given at init.
                // With 100 bytes written, a repeated "bytes 0-99/300" is refused because 0 is not
                // 100.
                if (start != uploadInfo.tempFile.length() || end < start || end >= total || total != uploadInfo.uploadFileInfo.length) {
                    logger.error("Content length is invalid:" + range + " temp file length:" + uploadInfo.tempFile.length() + " total length:" + uploadInfo.uploadFileInfo.length);
                    return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Content length is invalid:" + range + " temp file length:" + uploadInfo.tempFile.length() + " total length:" + uploadInfo.uploadFileInfo.length);
                }

            } catch (Exception ex) {
                logger.error("Parse ContentRange failed:" + range);
                return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Parse ContentRange failed:" + range);
            }

            long bodyLength;
            try {
                bodyLength = Long.parseLong(contentLength.trim());
            } catch (Exception ex) {
                logger.error("Parse ContentLength failed:" + contentLength);
                return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Parse ContentLength failed:" + contentLength);
            }
            // The end is inclusive, so the range 100-199 needs a Content-Length of exactly 100.
            if (bodyLength != end - start + 1) {
                logger.error("Content length does not match range, length:" + contentLength + " range:" + range);
                return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Content length does not match range, length:" + contentLength + " range:" + range);
            }

            FileOutputStream fos = null;
            try {

                // Opened in append mode, so each chunk extends the bytes already in the temp file.
                fos = new FileOutputStream(uploadInfo.tempFile, true);
                copyBody(inputstream, fos, contentLength);
                fos.flush();
                // Nulling fos after close keeps the finally block from closing it again; that
                // block only acts when an exception left the stream open.
                fos.close();
                fos = null;
                // If the stream ended early, the file is shorter than end + 1 and the chunk is
                // reported invalid; the bytes already written stay in the temp file.
                if (uploadInfo.tempFile.length() == end + 1) {
                    if (end + 1 == total) {
                        try {
                            Log.d("AlbumFileManager", "uploadChunk: renameTo: " + uploadInfo.targetFile.getAbsolutePath());
                            // On success, removing the entry also frees its name reservation. On
                            // failure the entry stays and the caller gets IO_ERROR.
                            boolean isSuccess = uploadInfo.tempFile.renameTo(uploadInfo.targetFile);
                            Log.d("AlbumFileManager", "uploadChunk: result - isSuccess: " + isSuccess);
                            if (isSuccess) {
                                pendingUploads.remove(uploadId);

                                // The scan broadcast is always sent; the direct scanner call is
                                // added only once the connection is up.
                                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(uploadInfo.targetFile)));
                                if (mediaScannerConnected.get()) {
                                    String mimeStr = FileUtils.getMimeType(uploadInfo.targetFile.getAbsolutePath());
                                    mediaScanner.scanFile(uploadInfo.targetFile.getAbsolutePath(), mimeStr);
                                }
                                HttpResponseBuilder httpResponseBuilder = new HttpResponseBuilder();
                                httpResponseBuilder.result.put("save_path", uploadInfo.targetFile.getAbsolutePath());

                                fileList.add(uploadInfo.targetFile);
                                // The target file is deleted shortly after a successful copy, so
                                // save_path may name a file that only exists for a few seconds.
                                saveToDownloadsAsync(uploadInfo.targetFile);
                                return httpResponseBuilder.build();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        logger.error("Rename error, temp:" + uploadInfo.tempFile.getAbsolutePath() + "  final:" + uploadInfo.targetFile.getAbsolutePath());
                        return HttpResponseBuilder.create(GeneralProto.GeneralError.IO_ERROR.getNumber(), "Rename error, temp:" + uploadInfo.tempFile.getAbsolutePath() + "  final:" + uploadInfo.targetFile.getAbsolutePath());
                    }
                    logger.error("Continue to upload");
                    // A chunk that is complete but not the last returns code OK; the client's next
                    // chunk must start at end + 1.
                    return HttpResponseBuilder.create(GeneralProto.GeneralError.OK.getNumber(), "Continue to upload");
                } else {
                    logger.error("Invalid body length, end:" + end + " tempFile length:" + uploadInfo.tempFile.length());
                    return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Invalid body length, end:" + end + " tempFile length:" + uploadInfo.tempFile.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return HttpResponseBuilder.create(GeneralProto.GeneralError.IO_ERROR.getNumber(), "write temp file failed:" + uploadInfo.tempFile.getAbsolutePath());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            logger.error("Upload id is invalid:" + uploadId);
            return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Upload id is invalid:" + uploadId);
        }

    }

    /**
     * Returns true when the permission is granted. Otherwise it posts a Payload naming the
     * permission on the default EventBus for a subscriber to handle, and returns false.
     */
    public boolean checkStoragePermission(boolean bNotify) {
        if (PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return true;
        }

        EventBus.getDefault().post(new Payload(Manifest.permission.WRITE_EXTERNAL_STORAGE));//mirror may need to request storage permission

        return false;
    }


    /**
     * Chooses the MediaSaver routine by the path's media type. The album name is the parent
     * folder's name, which for an upload is the device name. It falls back to "default" when there
     * is no parent folder to read.
     */
    public boolean copyToDownloads(File file) {
        if (file == null) {
            return false;
        }
        String path = file.getAbsolutePath();
        Log.i("File", "move " + path);
        String albumName;
        try {
            albumName = file.getParentFile().getName();
        } catch (Exception ex) {
            logger.info("copyToDownloadsMediaStore: getParentFile().getName() error : " + ex.toString());
            albumName = "default";
        }
        boolean moveSuccess;
        if (MediaSaver.getMediaType(path) == MediaSaver.MediaType.IMAGE) {
            moveSuccess = MediaSaver.saveImgToAlbum(context, path, albumName);
        } else if (MediaSaver.getMediaType(path) == MediaSaver.MediaType.VIDEO) {
            moveSuccess = MediaSaver.saveVideoToAlbum(context, path, albumName);
        } else {
            moveSuccess = MediaSaver.saveFile(context, path, albumName);
        }
        return moveSuccess;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Builds "<external files dir>/<deviceName>/" with a trailing separator.
     */
    public String getDeviceDirectory(String deviceName) {
        return context.getExternalFilesDir(null) + File.separator + deviceName + File.separator;
    }

    /**
     * True on API level 30 (R) and above; callers skip the WRITE_EXTERNAL_STORAGE check there.
     */
    public boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Creates only the last level of the path if it is missing, and ignores the result of mkdir.
     */
    private String getExternalDirPath(Context appContext) {
        String androidDirPath = appContext.getExternalFilesDir(null) + File.separator;
        File androidDir = new File(androidDirPath);
        if (!androidDir.exists()) {
            androidDir.mkdir();
        }
        return androidDirPath;
    }

    /**
     * Walks the tree depth-first and adds every non-directory to fileList. A null from listFiles
     * ends only that branch.
     */
    public void scanFiles(File file) {
        if (file == null) return;
        if (!file.exists()) return;

        if (!file.isDirectory()) {
            fileList.add(file);
            return;
        }

        File[] files = file.listFiles();
        if (files == null) return;
        for (File f : files) {
            scanFiles(f);
        }
    }

    /**
     * The root is the whole external files directory, so every device folder and its .tmp temp
     * files are included.
     */
    public void scanExistingFiles() {
        if (!isScopedStorage() && !checkStoragePermission(false)) {
            return;
        }
        File publicDirectory = new File(getExternalDirPath(context));
        scanFiles(publicDirectory);
    }

    public void onScanCompleted(String path, Uri uri) {
        // NOOP
    }

    /**
     * Called by the platform when connect() finishes.
     */
    public void onMediaScannerConnected() {
        mediaScannerConnected.set(true);
    }

    /**
     * The copy runs off the request thread. The callback gets only the file name, not the full
     * path. The local file is deleted 2 seconds later if the copy succeeded.
     */
    public void saveToDownloadsAsync(File file) {
        // Runs on the executor created in init, so the callback fires on an executor thread. The
        // delete is scheduled only after the copy reports success.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (!copyToDownloads(file)) {
                    return;
                }
                notifyCallback(MediaSaver.getMediaType(file.getPath()), file.getName());
                executor.schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The exists check covers a file that was already removed
                                    // within the two seconds.
                                    if (file.exists()) {
                                        Log.d("File", "saveToDownload delete originalFile");
                                        file.delete();
                                    }
                                } catch (Exception ex) {
                                    logger.info("remove file after copy file ,  error : " + ex.toString());
                                }
                            }
                        }, 2, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * httpRequest is expected to be a request line such as "POST /file/upload/chunk?upload_id=abc
     * HTTP/1.1"; allMessage supplies the headers and the JSON body. The order of checks is: device
     * id present, device paired, then route by path.
     */
    public NanoHTTPD.Response processRequest(String httpRequest, String allMessage, InputStream inputStream) {
        try {
            String deviceId = FileTransferManager2.getDeviceId(allMessage);
            Log.d("AlbumFileManager", "processFromSocket6001, DeviceId: " + deviceId + "; url info: " + httpRequest);

            if (!TextUtils.isEmpty(deviceId)) {
                if (MirrorApplication.getInstance().isPairedDeviceId(deviceId, true)) {
                    // The path runs from the space before "/file/" to the next space after it; in
                    // the example above it is "/file/upload/chunk?upload_id=abc".
                    int startIndex = httpRequest.indexOf("/file/");
                    int endIndex = httpRequest.indexOf(" ", startIndex);
                    // endIndex is -1 when no space follows "/file/". A line with no "/file/" at
                    // all throws in the substring below and is answered as Function_Not_Exist by
                    // the outer catch.
                    if (endIndex < startIndex) {
                        return HttpResponseBuilder.create(GeneralProto.GeneralError.Function_Not_Exist.getNumber(), "Function not exist:" + httpRequest);
                    }

                    // trim drops the leading space that lastIndexOf includes.
                    String httpFunction = httpRequest.substring(httpRequest.lastIndexOf(" ", startIndex), endIndex).trim();
                    String uploadInfo;
                    if (httpFunction.startsWith("/file/upload/init")) { //初始化文件上传
                        if (!isScopedStorage() && !checkStoragePermission(true)) {//mirror may need to request storage permission
                            return HttpResponseBuilder.create(GeneralProto.GeneralError.No_Write_Permission.getNumber(), "No write permission");
                        }

                        try {
                            String body = "";
                            // Searches from the end for the last line that both starts with "{"
                            // and ends with "}", so the JSON body must sit on one line.
                            String[] result = allMessage.split("\n");
                            for (int i = result.length - 1; i >= 0; i--) {
                                String line = result[i].trim();
                                if (line.startsWith("{") && line.endsWith("}")) {
                                    body = line;
                                    break;
                                }
                            }
                            if (!body.isEmpty()) {
                                uploadInfo = body;
                            } else {
                                logger.error("Http body is empty, allMessage = " + allMessage);
                                return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Http body is empty");
                            }
                        } catch (Exception ex) {
                            logger.error("Exception on file-upload-init, allMessage = " + allMessage + "; \nex = " + ex);
                            return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Http body is wrong:" + allMessage);
                        }

                        return initUpload(uploadInfo, deviceId);
                    } else if (httpFunction.startsWith("/file/upload/chunk")) {//上传文件分片
                        if (!isScopedStorage() && !checkStoragePermission(true)) {//mirror may need to request storage permission
                            return HttpResponseBuilder.create(GeneralProto.GeneralError.No_Write_Permission.getNumber(), "No write permission");
                        }

                        try {
                            String uploadId = "";
                            // The id runs from after "upload_id=" up to the space before the HTTP
                            // version, so "?upload_id=abc HTTP/1.1" gives "abc". Without the
                            // parameter, an empty id is passed on.
                            int uploadIdIndex = httpRequest.indexOf("upload_id=");
                            if (uploadIdIndex > 0 && endIndex > uploadIdIndex) {
                                uploadId = httpRequest.substring(uploadIdIndex + "upload_id=".length(), endIndex);
                            }

                            return uploadChunk(uploadId, getHeaderValue(allMessage, "Content-Range"), getHeaderValue(allMessage, "Content-Length"), inputStream);
                        } catch (Exception ex) {
                            logger.error("Exception on upload-chunk, Path = " + httpFunction + "; \nex = " + ex);
                            return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Wrong param:" + allMessage);
                        }
                    } else {
                        return HttpResponseBuilder.create(GeneralProto.GeneralError.Function_Not_Exist.getNumber(), "Function not exist:" + httpFunction);
                    }
                } else {
                    return HttpResponseBuilder.create(GeneralProto.GeneralError.UnPairedClient.getNumber(), "Unpaired Device");
                }
            } else {
                return HttpResponseBuilder.create(GeneralProto.GeneralError.InvalidParam.getNumber(), "Device id is null");
            }
        } catch (Exception ex) {
            return HttpResponseBuilder.create(GeneralProto.GeneralError.Function_Not_Exist.getNumber(), "Function not exist:" + httpRequest);
        }
    }

}
