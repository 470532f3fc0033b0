/*
 * Collects app analytics events and user feedback and posts them to a remote collector over HTTP.
 * The event methods wrap a JSON payload in a NeroMessage and post it from a new background thread
 * without reporting the outcome. sendFeedBack zips the log files and any attachments, builds a
 * multipart body, and reports success to a listener on the main thread. Attachment copies and the
 * feedback zip are recorded in a shared tempFiles list, and cleanTempFiles deletes them once a
 * result or error arrives. init starts a background sequence that fetches remote config and then
 * sends the first-launch, start and stop events.
 */
package com.obtazo.swiftlink.mirror.analytics;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.FileUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import api.HttpClient;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import com.obtazo.swiftlink.mirror.http.ContentType;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.http.NetRequestUtil;
import com.obtazo.swiftlink.mirror.log.LoggerManager;
import com.obtazo.swiftlink.mirror.service.model.EventAppStart;
import com.obtazo.swiftlink.mirror.service.model.EventFirstLaunch;
import com.obtazo.swiftlink.mirror.util.FileUtil;
import com.obtazo.swiftlink.mirror.util.DeviceUtils;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import com.obtazo.swiftlink.mirror.util.ZipUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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

public class NeroAnalyticsManager {

    public static final String TAG = "NeroAnalyticsManager";

    public static final String FEED_BACK_FILE_NAME = "Feedback.zip";

    /**
     * Monitor used only for the double-checked creation in getInstance.
     */
    private static final Object mLocker = new Object();

    private static NeroAnalyticsManager _instance;

    private Logger mLogger = Logger.getLogger(this.getClass());

    /**
     * Guarded by synchronizing on the list itself, because uriToFileApiQ adds to it on an io
     * thread while cleanTempFiles runs on the main thread.
     */
    ArrayList<File> tempFiles = new ArrayList<>();

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static NeroAnalyticsManager getInstance() {
        if (null == _instance) {
            synchronized (mLocker) {
                if (null == _instance) {
                    _instance = new NeroAnalyticsManager();
                }
            }
        }
        return _instance;
    }

    NeroAnalyticsManager() {
    }

    /**
     * Returns a new map on each call, so a caller can add headers without affecting other
     * requests.
     */
    public static Map<String, String> getDefaultHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    /**
     * The same boundary string must delimit the parts of the body, as sendFeedBack does when it
     * builds its form data.
     */
    public static Map<String, String> getMultiHeader(String boundary) {
        Map<String, String> headers = new HashMap();
        headers.put("Content-Type", "multipart/form-data; boundary=\"" + boundary + "\"");
        return headers;
    }

    /**
     * Serializes the message before starting the thread, so the thread only does the network call.
     * The request result is discarded, so a failed send is silent.
     */
    public void sendEvent(String message, int what) {
        NeroMessage msg = new NeroMessage(what);
        msg.addContent(message);
        String data = JsonUtils.toJson(msg.build());

        Log.d(TAG, "sendEvent: message " + data);
        Map<String, String> headers = getDefaultHeader();

        // Each call starts its own thread, so two events sent back to back may reach the server in
        // either order.
        new Thread(() -> {
            NetRequestUtil.executePostRequest(
                    HttpClient.onHost("https://collector.example/api/Message/AddSingleMessage"),
                    headers, data, ContentType.App_Json, 2, false, false);

        }).start();
    }

    /**
     * JSONObject.put removes the key for a null value, so a null argument leaves that field out.
     * If all three are null the object is empty and nothing is sent.
     */
    public void sendButtonClickEvent(String eventPage, String buttonName, String eventValue) {
        org.json.JSONObject jsonObj = new org.json.JSONObject();
        try {
            jsonObj.put("event_page", eventPage);
            jsonObj.put("button_name", buttonName);
            jsonObj.put("event_value", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObj.length() != 0) {
            sendEvent(jsonObj.toString(), NeroMessage.EVENT_BUTTON_CLICK);
        }
    }

    /**
     *  评价对话框点击事件
     * @param isLike  true 喜欢  false 不喜欢
     */
    public void sendRateMeEvent(boolean isLike) {
        // For example, true sends event_value "1" and false sends "0", both under page
        // "rate_dialog" and button "like".
        sendButtonClickEvent("rate_dialog", "like",  String.valueOf(isLike ? 1 : 0));
    }

    /**
     * A null className leaves the object empty, so no event is sent.
     */
    public void sendPageShowEvent(String className) {
        org.json.JSONObject jsonObj = new org.json.JSONObject();
        try {
            jsonObj.put("class_name", className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObj.length() != 0) {
            sendEvent(jsonObj.toString(), 100);
        }
    }

    public void sendStopEvent() {
        NeroMessage msg = new NeroMessage(NeroMessage.EVENT_APPLICATION_STOP);
        // Stamps the message with the stored last stop time, so the event reports when the app
        // stopped rather than when it is sent.
        msg.setClientDateMS(MirrorApplication.getInstance().getPrefKeyLastStopTime());
        msg.build();
        String data = JsonUtils.toJson(msg);
        Log.d(TAG, "sendEvent: message " + data);
        Map<String, String> headers = getDefaultHeader();

        new Thread(() -> {
            NetRequestUtil.executePostRequest(
                    HttpClient.onHost("https://collector.example/api/Message/AddSingleMessage"),
                    headers, data, ContentType.App_Json,
                        2, false, false);

        }).start();
    }

            /**
             * A file URI maps straight to its path and is not recorded. A content URI is streamed
             * into the cache directory. Returns null for a null URI or a failed copy.
             */
            public File uriToFileApiQ(Uri uri, Context context) {
        File file = null;
                if (uri == null) {
                    return file;
                }
            //android10以上适配
                if (uri.getScheme()
                    .equals("file")
                 ) {
                    file = new File(uri.getPath());
                    // The user's own file is returned as is and is not recorded for deletion.
                    return file;
                } else
                if (uri.getScheme().equals("content")
                    ) {
                    //把文件复制到沙盒目录
                    ContentResolver contentResolver = context.getContentResolver();
                        // The name is a long sum of the current millis and a random value from
                        // 1000 to 2000, added before any text is joined. For example, millis 5000
                        // plus round(1.437 * 1000) = 1437 gives "6437.jpg" for an image/jpeg type.
                        String   displayName = System.currentTimeMillis()+ Math.round((Math.random() + 1) * 1000)
                                +"."+ MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri));
                        File cache = new File(context.getCacheDir().getAbsolutePath(), displayName);
                        // Try-with-resources closes both streams. An IOException leaves file null,
                        // and a null file is not recorded.
                        try (InputStream is = contentResolver.openInputStream(uri);
                             FileOutputStream fos = new FileOutputStream(cache)) {
                            FileUtils.copy(is, fos);
                            file = cache;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }

                // A copied file returned here is recorded in tempFiles, which cleanTempFiles
                // deletes.
                if (file != null) {
                    synchronized (tempFiles) {
                        tempFiles.add(file);
                    }
                }
                return file;
        }

        /**
         * Holds the list lock for the whole loop, so no file is added while it iterates.
         */
        public void cleanTempFiles(){
            synchronized (tempFiles){
                for (File file : tempFiles) {
                    file.delete();
                }
            }
        }

    /**
     * Runs the work on the io scheduler and delivers the result on the main thread. The listener
     * gets true only when the request's error code is Ok; any exception gives false. files must be
     * non-null, and listener may be null.
     */
    public void sendFeedBack(Context context, String remark,ArrayList<Uri> files, NeroAnalyticsManagerListener listener) {
        mLogger.info("sendFeedBack");
        Observable.create((ObservableEmitter<Boolean> emitter) -> {

                try {

                    File[] logFiles = LoggerManager.GetLogFiles(context);
                    // Recorded before zipping, so the error path's cleanup also removes this zip
                    // if a later step throws.
                    File feedbackZip = File.createTempFile("android-phone-feedback", ".zip");

                    // Registered so cleanTempFiles removes the zip after a result arrives.
                    synchronized (tempFiles) {
                        tempFiles.add(feedbackZip);
                    }

                    // A null log list is treated as empty so the length arithmetic below works.
                    if (logFiles == null) {
                        logFiles = new File[0];
                    }

                    if(!files.isEmpty()){

                        // Log files come first, then attachments in order. With 3 logs and 2 URIs
                        // the array has 5 slots, and slots 3 and 4 take files.get(0) and
                        // files.get(1).
                        File[] allFiles = new File[logFiles.length + files.size()];

                        for (int i = 0; i < logFiles.length; i++) {
                            allFiles[i] = logFiles[ i ];
                        }

                        // An attachment that can't be read stays null; zipFiles skips it.
                        for (int i = logFiles.length; i < logFiles.length + files.size(); i++) {
                            allFiles[i] = uriToFileApiQ(files.get(i-logFiles.length), MirrorApplication.getInstance());
                        }

                        logFiles = allFiles;
                    }


                    ZipUtil.zipFiles(logFiles, feedbackZip);


                    ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();

                    // The MD5 input joins the Android id, user serial and current time with "_".
                    // Because of the time, each upload gets a different boundary.
                    String boundary = UUID.nameUUIDFromBytes(DeviceUtils.md5Bytes(DeviceUtils.getAndroidId(MirrorApplication.getInstance().getApplicationContext()) + "_" + DeviceUtils.getUserSerial(MirrorApplication.getInstance().getApplicationContext()) + "_" + System.currentTimeMillis())).toString();

                    // The write order fixes the part order in the body: the zip part first, then
                    // the message part.
                    fileBytes.write(FileUtil.getZipFileFormDataBytes(feedbackZip, boundary));

                    NeroMessage msg = new NeroMessage(NeroMessage.EVENT_TV_FEEDBACK);
                    msg.addContent(remark);

                    fileBytes.write(msg.build().getFormDataBytes(boundary));

                    byte[] data = fileBytes.toByteArray();

                    Log.d(TAG, "sendFeedBack: file length = " + data.length);
                    NetRequestResult requestResult = NetRequestUtil.executePostRequest(HttpClient.onHost("https://collector.example/api/v2/Message/AddMessageFile"), getMultiHeader(boundary),
                            data, 0,
                            data.length, 2, false, true);

                    mLogger.info("sendFeedBack:" + requestResult.mNetErrorCode);
                    // Emits exactly one value and then completes. Cleanup and the listener call
                    // happen in onNext; onComplete only logs.
                    emitter.onNext(requestResult.mNetErrorCode == NetRequestError.Ok);
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Boolean result) {
                        // Deletes the temp files before notifying the caller, so they are already
                        // gone when onResult runs.
                        cleanTempFiles();
                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Mirrors onNext with a false result, so the temp files are removed on
                        // failure too.
                        Log.e(TAG, e.toString());
                        cleanTempFiles();
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Log.d(TAG, "events has been sent(or not)");
                    }
                });
    }

    public interface NeroAnalyticsManagerListener {
        void onResult(boolean result);
    }

    public static final String API_INIT_CERTIFICATE = "https://config.example/api/ads_remote_config.json";

    /**
     * The GET blocks this thread before any event is sent, and its response is not used here. The
     * first-launch flag is cleared before sending, so that event goes out once per flag.
     */
    private void initCertificate() {

        new Thread(() -> {
            NetRequestUtil.executeGetRequest(HttpClient.onHost(API_INIT_CERTIFICATE), getDefaultHeader(),
                    1,
                    true, true);

            Log.d(TAG, "initCertificate:MirrorApplication.getInstance().isFirstLaunch()+ " + MirrorApplication.getInstance().isFirstLaunch());
            if (MirrorApplication.getInstance().isFirstLaunch()) {
                Log.d(TAG, "init: EventFirstLaunch first sent");
                MirrorApplication.getInstance().setNotFirstLaunch();
                sendEvent(new EventFirstLaunch().toJson(), NeroMessage.EVENT_FIRST_START);
            }

            sendEvent(new EventAppStart(0).toJson(), NeroMessage.EVENT_APPLICATION_START);

            // A stored stop time of 0 means no stop event is sent. A positive value is sent as the
            // stop event's client time.
            if (MirrorApplication.getInstance().getPrefKeyLastStopTime() > 0) {
                sendStopEvent();
            }
        }).start();
    }

    /**
     * Returns at once, because all of the startup work runs on the thread that initCertificate
     * starts.
     */
    public void init() {
        initCertificate();
        Log.d(TAG, "init: NeroAnalyticsManager init");
    }

}
