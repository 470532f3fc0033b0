/*
 * Sends app events and user feedback to a remote HTTP service. Events are built as JSON by
 * logScreenEvent or logClassName, wrapped in a NeroMessage of the given type by sendEvent,
 * serialized, and posted on a new thread with JSON headers. Feedback runs through sendFeedback,
 * which executes buildAndSendFeedback on an RxJava io thread: log files and user-chosen URIs
 * (copied by resolveFile when needed) are zipped into a temp file, packed with the feedback text
 * into a multipart body, and posted. The boolean result comes back on the main thread, where the
 * temp files are deleted and the callback is called. pendingFiles is the state shared across these
 * threads.
 */
package analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import app.crashlog.LogFiles;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import api.HttpClient;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.http.ContentType;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.util.DeviceUtils;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import com.obtazo.swiftlink.mirror.util.FileUtil;
import com.obtazo.swiftlink.mirror.util.ZipUtil;

import com.obtazo.swiftlink.mirror.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.http.NetRequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AnalyticsManager {

    private static AnalyticsManager instance;

    private final static Object lock = new Object();

    /**
     * Temp files that deletePendingFiles removes later: each feedback zip and each copy
     * resolveFile makes from a content URI. Every access synchronizes on the list itself, because
     * it is added to on the io thread and cleared on the main thread.
     */
    ArrayList<File> pendingFiles = new ArrayList<>();


    private Logger logger;

    AnalyticsManager() {
        logger = Logger.getLogger("AnalyticsManager");
    }

    public static Map<String, String> jsonHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * The same uuid must be given to the form-data builders, because the body parts are separated
     * by this boundary.
     */
    public static Map<String, String> multipartHeaders(String uuid) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "multipart/form-data; boundary=\"" + uuid + "\"");
        return headers;
    }


    /**
     * Runs on the io scheduler. It either emits one Boolean and completes, or reports any
     * exception through onError; it never does both.
     */
    private void buildAndSendFeedback(Context context, ArrayList<Uri> feedbackFiles, String userFeedBack,
                                      @NonNull ObservableEmitter<Boolean> emitter) throws Exception {
        try {
            File files[] = LogFiles.listLogFiles(context);
            File zipFile = File.createTempFile("android-phone-feedback", ".zip");
            synchronized (pendingFiles) {
                pendingFiles.add(zipFile);
            }
            // Log files come first, then one resolved file per URI. For example, 3 log files and 2
            // URIs give an array of 5: indexes 0 to 2 are the logs and 3 to 4 are the resolved
            // URIs. When listLogFiles returns null, only the URIs are used.
            File[] totalFiles = files == null ? new File[0] : files;
            if (feedbackFiles != null && !feedbackFiles.isEmpty()) {
                int oldLength = files == null ? 0 : files.length;
                totalFiles = new File[feedbackFiles.size() + oldLength];
                for (int i = 0; i < oldLength; i++) {
                    totalFiles[i] = files[i];
                }
                for (int i = oldLength; i < feedbackFiles.size() + oldLength; i++) {
                    // Resolves with the application instance rather than the context argument. An
                    // entry is null when resolveFile gives null for that URI.
                    totalFiles[i] = resolveFile(feedbackFiles.get(i - oldLength), MirrorApplication.getInstance());
                }
            }

            ZipUtil.zipFiles(totalFiles, zipFile);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            // Android id, user serial and current millis are joined with underscores, hashed with
            // MD5, and turned into a name-based UUID. The multipart boundary therefore changes on
            // every call.
            String postString = DeviceUtils.getAndroidId(MirrorApplication.getInstance().getApplicationContext()) +
                    "_" +
                    DeviceUtils.getUserSerial(MirrorApplication.getInstance().getApplicationContext())
                    + "_" +
                    System.currentTimeMillis();

            String uuid = UUID.nameUUIDFromBytes(DeviceUtils.md5Bytes(postString)) + "";

            // The zip part is written first and the message part second, and both use the same
            // boundary.
            bo.write(FileUtil.getZipFileFormDataBytes(zipFile, uuid));
            bo.write(new NeroMessage(5).addContent(userFeedBack).build().getFormDataBytes(uuid));

            byte[] body = bo.toByteArray();

            Log.d("AnalyticsManager", "sendFeedBack: file length = " + body.length);

            NetRequestResult result = NetRequestUtil.executePostRequest( HttpClient.onHost("https://analytics.example/api/v2/Message/AddMessageFile"),
                    multipartHeaders(uuid),
                    body,0,body.length,2,false,true
            );

            logger.info("sendFeedBack:" + result.mNetErrorCode);
            // A network code other than Ok is emitted as false and not as an error, so it reaches
            // onNext.
            emitter.onNext(result.mNetErrorCode == NetRequestError.Ok);
            emitter.onComplete();

        } catch (Exception e) {
            emitter.onError(e);
        }

    }

    /**
     * Deletes each file and ignores the result. The list is then cleared.
     */
    public void deletePendingFiles() {
        synchronized (pendingFiles) {
            for (File file : pendingFiles) {
                file.delete();
            }
            pendingFiles.clear();
        }
    }

    public void logScreenEvent(String eventPage, String buttonName, String eventValue) {
        JSONObject data = new JSONObject();
        try {
            data.put("event_page", eventPage);
            data.put("button_name", buttonName);
            data.put("event_value", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // JSONObject.put with a null value removes the key. If all three values are null, the
        // object stays empty and nothing is sent.
        if (data.length() != 0) {
            sendEvent(data.toString(), NeroMessage.EVENT_BUTTON_CLICK);
        }
    }

    /**
     * Each call starts its own thread and ignores the post's result, so callers get no success or
     * failure back.
     */
    public void sendEvent(String data, int type) {
        NeroMessage message = new NeroMessage(type).addContent(data).build();

        String msg = JsonUtils.toJson(message);

        Log.d("AnalyticsManager", "sendEvent: message " + msg);

        // The header map is built on the caller's thread and captured by the lambda.
        Map<String, String> header = jsonHeaders();

        // post off the UI thread
        new Thread(()->postMessage(header, msg)).start();
    }

    /**
     * Posts the message; called off the UI thread.
     */
    private static void postMessage(Map<String, String> header, String msg) {
        NetRequestUtil.executePostRequest( HttpClient.onHost("https://analytics.example/api/Message/AddSingleMessage"),
                header,msg, ContentType.App_Json,2,false,false);
    }

    /**
     * The callback may be null. When it is set, it is called once on the main thread, with false
     * when an error occurs.
     */
    public void sendFeedback(Context context, String userFeedBack,
                             ArrayList<Uri> files,
                             final FeedbackCallback callback) {
        logger.info("sendFeedBack");
        Observable.<Boolean>create(emitter -> {
            buildAndSendFeedback(context, files, userFeedBack, emitter);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    // Clears the zip and any content copies before reporting.
                    @Override
                    public void onNext(@NonNull Boolean value) {
                        // On error the callback is called from onError with false.
                        deletePendingFiles();
                        if (callback != null) {
                            callback.onFeedbackSent(value);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Pending files are kept here until a later call to deletePendingFiles.
                        Log.e("AnalyticsManager", e.toString());
                        if (callback != null) {
                            callback.onFeedbackSent(false);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.d("AnalyticsManager", "events has been sent(or not)");
                    }
                });
    }

    /**
     * For example, like=true sends
     * {"event_page":"rate_dialog","button_name":"like","event_value":"1"}, and like=false sends
     * "0".
     */
    public void logRateDialog(boolean like) {
        logScreenEvent("rate_dialog", "like", String.valueOf(like ? 1 : 0));
    }

    /**
     * Posts an application-stop message with an empty string as its content.
     */
    public void sendEmptyEvent() {
        sendEvent("", NeroMessage.EVENT_APPLICATION_STOP);
    }

    /**
     * A null className leaves the JSON empty, so no event is sent.
     */
    public void logClassName(String className) {
        JSONObject data = new JSONObject();
        try {
            data.put("class_name", className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data.length() != 0) {
            sendEvent(data.toString(), NeroMessage.EVENT_PAGE_DIALOG_SHOWN);
        }
    }

    public interface FeedbackCallback {
        void onFeedbackSent(boolean isSuccess);
    }

    /**
     * A null URI, or a scheme other than file or content, gives null. A copy made from a content
     * URI is added to pendingFiles; the caller's own file behind a file URI is not.
     */
    public File resolveFile(Uri uri, Context context) {
        if(uri == null) return null;

        File file = null;
        // A file URI is used in place as the caller's file, with no copy made.
        if (uri.getScheme().equals("file")) {
            file = new File(uri.getPath());
        } else if(uri.getScheme().equals("content")){
            // 把文件复制到沙盒目录
            ContentResolver contentResolver = context.getContentResolver();
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // video/mp4 -> mp4
            String extension = mime.getExtensionFromMimeType(contentResolver.getType(uri));
            // round(1000 × (1 + r)) with r in [0, 1) gives 1000 to 2000. It is added numerically
            // to the millis before the text is joined, so millis 5000 and random 1500 give
            // "6500.mp4".
            int random = (int)(Math.round(1000*(1+Math.random())));
            String fileName = System.currentTimeMillis() + random + "." + extension;
            File cache =  new File(context.getCacheDir().getAbsolutePath(), fileName);
            // Both streams are closed by try-with-resources. On IOException, file stays null, so
            // null is returned and nothing is added to pendingFiles.
            try (InputStream is = contentResolver.openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(cache)) {
                // API 29 and later use the platform copy. Older versions copy in 8 KB chunks until
                // read returns -1.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    android.os.FileUtils.copy(is, fos);
                } else {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }
                }
                file = cache;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A non-null file here with a non-file scheme is always a content copy, so only copies are
        // marked for deletion.
        if (file != null && !uri.getScheme().equals("file")) {
            synchronized (pendingFiles) {
                pendingFiles.add(file);
            }
        }
        return file;
    }
}
