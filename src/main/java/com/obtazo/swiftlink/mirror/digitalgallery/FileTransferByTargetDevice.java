package com.obtazo.swiftlink.mirror.digitalgallery;

import app.filetransfer.FileSendType;
import app.util.FileUtils;

import android.content.Context;
import android.net.Uri;

import com.obtazo.swiftlink.mirror.entity.FileInfoWithUri;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The file sends to one device: a queue of SendFileTask / SendFileByUriTask run one after another
 * to the device's receiver port, and the counters of the current batch that SendFileFragment shows.
 * A task that completes removes itself from the queue; one that fails stays at its head, so
 * RetryConnection runs it again and an unpaired device keeps its tasks pending until paired.
 */
public class FileTransferByTargetDevice {

    private final Context mContext;
    private final TargetDeviceInfo mDevice;
    private final String mIpAddress;
    private final CopyOnWriteArrayList<RemoteTask> mTasks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RemoteTask> mPendingTasks = new CopyOnWriteArrayList<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean mRunning = new AtomicBoolean(false);
    private final Logger mLogger = Logger.getLogger("FileTransferByTargetDevice");

    private long mTotalIndex = 0;
    private long mCurrentIndex = 0;
    private long mTotalBytes = 0;
    private long mFinishedBytes = 0;

    public FileTransferByTargetDevice(Context context, TargetDeviceInfo device) {
        mContext = context;
        mDevice = device;
        mIpAddress = device.getIp();
    }

    public boolean isSameDevice(String deviceId) {
        return mDevice.isEqual(deviceId);
    }

    public boolean isSameDevice(TargetDeviceInfo device) {
        return mDevice.isEqual(device);
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    /**
     * isSyncFile is set while the last batch waits for a retry: the new files replace that batch.
     */
    public void sendFiles(ArrayList<File> files, boolean isSyncFile) {
        if (isSyncFile) {
            clearAllTasks();
            resetIndex();
        }
        addTask(new SendFileTask(files, mDevice, mDevice.getPort(), FileSendType.File));
    }

    public void sendFilesByUri(ArrayList<Uri> uris, boolean isSyncFile) {
        if (isSyncFile) {
            clearAllTasks();
            resetIndex();
        }
        ArrayList<FileInfoWithUri> files = new ArrayList<>();
        for (Uri uri : uris) {
            FileInfoWithUri info = new FileInfoWithUri();
            info.uri = uri;
            info.name = FileUtils.getFileInfo(mContext, uri).getFirst();
            info.size = FileUtils.getFileInfo(mContext, uri).getSecond();
            info.lastModified = System.currentTimeMillis();
            try (InputStream in = mContext.getContentResolver().openInputStream(uri)) {
                info.canRead = in != null;
            } catch (Exception e) {
                info.canRead = false;
            }
            files.add(info);
        }
        addTask(new SendFileByUriTask(mContext, files, mDevice, mDevice.getPort(), FileSendType.File));
    }

    private void addTask(RemoteTask task) {
        mTasks.add(task);
        countTask(task);
        runHead();
    }

    private synchronized void countTask(RemoteTask task) {
        if (task instanceof SendFileTask) {
            mTotalIndex += ((SendFileTask) task).getFileCount();
            mTotalBytes += ((SendFileTask) task).getTotalBytes();
        } else {
            mTotalIndex += ((SendFileByUriTask) task).getFileCount();
            mTotalBytes += ((SendFileByUriTask) task).getTotalBytes();
        }
    }

    /** Runs the task at the head of the queue; the next one follows only if it completed. */
    private void runHead() {
        Iterator<RemoteTask> queue = mTasks.iterator();
        RemoteTask head = queue.hasNext() ? queue.next() : null;
        if (head == null || !mRunning.compareAndSet(false, true)) {
            return;
        }
        final RemoteTask task = head;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ((Runnable) task).run();
                } catch (Exception e) {
                    mLogger.error("send task failed: " + e);
                }
                mRunning.set(false);
                if (!mTasks.contains(task)) {
                    runHead();
                }
            }
        });
    }

    public synchronized void updateCurrentIndex() {
        mCurrentIndex++;
    }

    public synchronized long getTotalIndex() {
        return mTotalIndex;
    }

    public synchronized long getCurrentIndex() {
        return mCurrentIndex;
    }

    public synchronized long getTotalBytes() {
        return mTotalBytes;
    }

    public synchronized long getCurrentBytes() {
        long bytes = mFinishedBytes;
        for (RemoteTask task : mTasks) {
            bytes += task instanceof SendFileTask ? ((SendFileTask) task).getCurrentBytes() : ((SendFileByUriTask) task).getCurrentBytes();
        }
        return bytes;
    }

    public synchronized void resetIndex() {
        mTotalIndex = 0;
        mCurrentIndex = 0;
        mTotalBytes = 0;
        mFinishedBytes = 0;
    }

    /** Clears the counters of a batch that ended while no screen showed it. */
    public void checkIfNeedReset() {
        if (isAllTasksFinished() && getCurrentIndex() >= getTotalIndex()) {
            resetIndex();
        }
    }

    public boolean isAllTasksFinished() {
        for (RemoteTask task : mTasks) {
            TaskState state = task instanceof SendFileTask ? ((SendFileTask) task).getTaskState() : ((SendFileByUriTask) task).getTaskState();
            if (state != TaskState.Finished) {
                return false;
            }
        }
        return true;
    }

    public void clearAllTasks() {
        mTasks.clear();
    }

    /** The device asked to be paired again: its tasks wait until startPendingTasks or clearPendingTasks. */
    public void pendingUnpairedDeviceTasks() {
        mPendingTasks.addAll(mTasks);
        mTasks.clear();
    }

    public void startPendingTasks() {
        mTasks.addAll(0, mPendingTasks);
        mPendingTasks.clear();
        RetryConnection();
    }

    public void clearPendingTasks() {
        mPendingTasks.clear();
    }

    /** Runs the queue again from the task that failed; files it already sent are skipped. */
    public void RetryConnection() {
        resetIndex();
        for (RemoteTask task : mTasks) {
            countTask(task);
        }
        runHead();
    }

    public void CancelConnection() {
        for (RemoteTask task : mTasks) {
            task.cancel();
        }
        mTasks.clear();
    }

    public synchronized void RemoveSendFileTask(SendFileTask task) {
        if (mTasks.remove(task)) {
            mFinishedBytes += task.getTotalBytes();
        }
    }

    public synchronized void RemoveSendFileByUriTask(SendFileByUriTask task) {
        if (mTasks.remove(task)) {
            mFinishedBytes += task.getTotalBytes();
        }
    }
}
