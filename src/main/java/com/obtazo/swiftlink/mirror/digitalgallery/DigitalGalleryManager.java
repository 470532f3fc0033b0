/*
 * Runs digital-album operations against a target device by submitting task objects to a cached
 * thread pool; the tasks post their results as events, for example DeleteFileTask posting
 * DeleteFilesEvent. Send tasks are also kept in a copy-on-write list so cancelTask and removeTask
 * can find them by device id and exact class, while delete, get and settings tasks are only
 * submitted. sendFiles additionally reports one analytics event per file from its own thread. The
 * current-device field is simply stored and returned for callers.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import analytics.AnalyticsManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import app.filetransfer.ApiClient;
import app.filetransfer.FileSendType;
import app.util.FileUtils;



import android.util.Pair;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.service.model.EventSendFile;
import com.obtazo.swiftlink.mirror.service.model.NeroMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class DigitalGalleryManager {
    /**
     * A cached pool starts a thread for each task that finds no idle one, so simultaneous requests
     * run in parallel.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Copy-on-write lets cancelTask and removeTask iterate while sendFiles adds from another
     * thread; entries leave only through removeTask.
     */
    private CopyOnWriteArrayList<SendFileTask> mSendFilesTask = new CopyOnWriteArrayList<>();
    private static final DigitalGalleryManager INSTANCE = new DigitalGalleryManager();
    private TargetDeviceInfo mCurrentDevice = null;
    private Logger mLogger = Logger.getLogger(getClass());
    public static DigitalGalleryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs on a separate thread so the per-file image size lookup stays off the caller's thread;
     * each event pairs the target's name and id with this device's name and uuid.
     */
    private void sendFileInfoEvent(final List<File> files, final TargetDeviceInfo targetDeviceInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (files != null && !files.isEmpty()) {
                    for (File file : files) {
                        EventSendFile eventSendFile = new EventSendFile(targetDeviceInfo.getDeviceName(), targetDeviceInfo.getId(), file, MirrorApplication.getInstance().getDeviceName(), MirrorApplication.getInstance().getDeviceUuid());
                        Pair<String, String> imageWidthHeightPair = FileUtils.getImageWidthHeight(file);
                        eventSendFile.setWidth(imageWidthHeightPair.first);
                        eventSendFile.setHeight(imageWidthHeightPair.second);
                        AnalyticsManager.getInstance().sendEvent(eventSendFile.toJson(), NeroMessage.EVENT_SEND_PHOTO_DIGITAL_ALBUM);
                    }
                }
            }
        }).start();
    }

    /**
     * Matches only the first task whose device id equals ignoring case and whose class is exactly
     * taskClass, not a subclass; the cancelled task stays in the list until removeTask.
     */
    public void cancelTask(String deviceId, Class taskClass) {
        SendFileTask t = null;
        for (SendFileTask sendFileTask : mSendFilesTask) {
            if (sendFileTask.getDeviceId().equalsIgnoreCase(deviceId) && sendFileTask.getClass() == taskClass) {
                t = sendFileTask;
                break;
            }
        }
        if (t != null) {
            t.cancel();
        }
    }

    public void deleteFiles(ArrayList<RemoteFileInfo> files, TargetDeviceInfo device){
        // The log line dereferences both arguments, so files and device must be non-null.
        mLogger.info("deleteFiles:"+files.size() + "TargetDeviceInfo:"+device.getDeviceName() );
        if(files.size() > 0)
        {
            mExecutor.execute(new DeleteFileTask(files, device));
        }
    }


    public TargetDeviceInfo getCurrentDevice() {
        return mCurrentDevice;
    }

    public void getDevices(TargetDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        // Device listing goes to getPort(), while file and send tasks use getAlbumServicePort().
        mExecutor.execute(new GetDeviceTask(deviceInfo, deviceInfo.getPort()));
    }

    public void getFiles(TargetDeviceInfo deviceInfo, int mediaType, int pageIndex, int pageSize, boolean getForPreview) {
        if (deviceInfo == null) {
            return;
        }
        mExecutor.execute(new GetFilesTask(deviceInfo, mediaType, pageIndex, pageSize, getForPreview, deviceInfo.getAlbumServicePort()));
    }

    public void getFilesByDeviceId(TargetDeviceInfo deviceInfo, String deviceId, int mediaType, int pageIndex, int pageSize, boolean getForPreview) {
        if (deviceInfo == null) {
            return;
        }
        mExecutor.execute(new GetFilesByDeviceIdTask(deviceInfo, deviceId, mediaType, pageIndex, pageSize, getForPreview, deviceInfo.getAlbumServicePort()));
    }


    public void getSettings(TargetDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return;
        }
        mExecutor.execute(new GetSettingsTask(deviceInfo));
    }

    public InputStream getThumbnail(String path) throws IOException {
        // Opens the stream on the caller's thread, and the caller must close it.
        return ApiClient.openStream(path);
    }
    public void removeTask(String deviceId, Class taskClass) {
        SendFileTask t = null;
        for (SendFileTask sendFileTask : mSendFilesTask) {
            if (sendFileTask.getDeviceId().equalsIgnoreCase(deviceId) && sendFileTask.getClass() == taskClass) {
                t = sendFileTask;
                break;
            }
        }
        if (t != null) {
            mSendFilesTask.remove(t);
        }
    }
    public void saveSettings(RemoteTask.SettingType settingType, TargetDeviceInfo targetDeviceInfo, DigitalAlbumSettings digitalAlbumSettings) {
        if (targetDeviceInfo == null) {
            return;
        }
        // Only the device is checked; the settings object reaches the task as given.
        mExecutor.execute(new SaveSettingTask(settingType, digitalAlbumSettings, targetDeviceInfo));
    }

    public void sendFiles(ArrayList<File> files, TargetDeviceInfo info) {
        if (files == null || files.size() <= 0 || info == null) {
            return;
        }
        SendFileTask sendTask = new SendFileTask(files, info, info.getAlbumServicePort(), FileSendType.Album);
        // Added to the list before execution so cancelTask can find the task even before it starts
        // running.
        mSendFilesTask.add(sendTask);
        mExecutor.execute(sendTask);
        // The analytics events go out whether or not the send later succeeds.
        sendFileInfoEvent(files, info);
    }

    public void setCurrentDevice(TargetDeviceInfo device) {
        this.mCurrentDevice = device;
    }

    public void shutDown() {
    }
}
