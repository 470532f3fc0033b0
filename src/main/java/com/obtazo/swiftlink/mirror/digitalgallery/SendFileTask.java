/*
 * Uploads a list of files one at a time to a remote device over HTTP and reports progress and the
 * outcome as events on the default EventBus. The constructor fixes a task id and totals the file
 * sizes. run then walks the files and calls FileTransferUtil.uploadFile for each one, handing it
 * this object as the listener, so progress comes back into onProgress under this task's key. Each
 * upload result either advances the counters and moves on to the next file, or ends the run with
 * an End event. Reaching Finished notifies the registered TaskFinishedListeners. run never clears
 * mSentFiles, so running the same task again skips the files it already uploaded.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.util.TaskFinishedListener;

import app.filetransfer.FileSendType;
import app.filetransfer.FileTransferUtil;
import app.filetransfer.FileTransferUtil.ResultCode;
import app.filetransfer.ProgressListener;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.jupnp.model.types.ServiceType;
import org.greenrobot.eventbus.EventBus;

/**
 * Runs as a Runnable on whatever thread executes it, and also acts as the ProgressListener passed
 * to every upload it starts.
 */
public class SendFileTask extends RemoteTask implements Runnable, ProgressListener {

    public TaskState getTaskState() {
        return mTaskState;
    }

    /**
     * Only Finished has a side effect: it notifies every listener and passes isCleanRecentQueue
     * through, while for Running and NotStart the flag is ignored. run always calls this before
     * posting its matching event, so listeners run before that event is posted.
     */
    private void setState(TaskState state, boolean isCleanRecentQueue) {
        mTaskState = state;
        if (state == TaskState.Finished) {
            reportTaskFinished(isCleanRecentQueue);
        }
    }

    /**
     * Stages carried in MediaSentEvent; run itself posts only Sending, for progress, and End, for
     * the last event of a run.
     */
    public enum FileSendStatus {
        PairDevice, GetPort, Sending, End
    }

    ;

    /**
     * One counter shared by all instances: the first task gets id 1 and each constructor call
     * takes the next value.
     */
    private static int TASK_ID = 1;
    public static int createTaskId() {
        return TASK_ID++;
    }

    private ArrayList<File> files;

    private CountDownLatch countDownLatch = new CountDownLatch(1);

    private Logger mLogger = Logger.getLogger("SendFileTask");

    /**
     * Absolute paths of at most the first three files uploaded with an Ok result; progress and end
     * events carry this list.
     */
    private ArrayList<String> sentFilesList;

    /**
     * Sum of File.length() for every file at construction time; it is not recomputed later.
     */
    private long totalBytes = 0;

    private ServiceType mServiceType;

    /**
     * Files whose upload returned Ok. Only that branch adds to it and run never clears it, so a
     * later run of the same task skips them.
     */
    private HashSet<File> mSentFiles;

    /**
     * Whole-file byte total of the files confirmed Ok. FileExist and FileTooLarge files add
     * nothing to it, and an Unpaired result resets it to 0.
     */
    long mSentFileSize;
    int mTaskId = 0;
    TaskState mTaskState = TaskState.NotStart;

    FileSendType mFileSendType;

    public FileSendType getFileSendType() {
        return mFileSendType;
    }

    CopyOnWriteArraySet<TaskFinishedListener> mListOnTaskStateListener = new CopyOnWriteArraySet<>();


    /**
     * Keeps a reference to the given list rather than a copy, and sums its sizes at once, so files
     * must be non-null here. For files of 100, 200 and 300 bytes, totalBytes is 600.
     */
    public SendFileTask(ArrayList<File> files, TargetDeviceInfo device, int port,FileSendType fileSendType) {
        super(device);

        mTaskId = createTaskId();
        mFileSendType = fileSendType;

        this.files = files;

        for (File file : files) {
            totalBytes += file.length();
        }

        ServiceType serviceType = device.getServiceType();
        this.sentFilesList = new ArrayList<>();

        mServiceType = serviceType;
        mSentFiles = new HashSet<>();
        mSentFileSize = 0;


        // A port of 0 leaves the port field inherited from RemoteTask at whatever value it already
        // holds.
        if (port != 0) {
            this.port = port;
        }
    }

    /**
     * The backing CopyOnWriteArraySet registers a listener only once even if it is added twice,
     * and it lets listeners be added while reportTaskFinished is iterating without disturbing that
     * loop.
     */
    public void addOnTaskStateListener(TaskFinishedListener listener) {

        if (mListOnTaskStateListener != null) {
            mListOnTaskStateListener.add(listener);
        }
    }

    /**
     * Returns the same value as getRealSentBytes: the byte count from the latest matching progress
     * callback, not mSentFileSize.
     */
    public long getCurrentBytes() {
        return mRealSentBytes;
    }

    public long getCurrentIndex() {
        return currentIndex;
    }

    public long getFileCount() {
        return files.size();
    }

    /**
     * The key passed to uploadFile and matched in onProgress; for task id 5 it is SendFileTask_5.
     */
    public String getKey() {
        return "SendFileTask_" + getTaskId();
    }

    /**
     * Set only from the transfer's sendBytes in onProgress, so it can differ from mSentFileSize,
     * which grows only by whole files.
     */
    long mRealSentBytes = 0;
    public long getRealSentBytes() {
        return mRealSentBytes;
    }


    public int getTaskId() {
        return mTaskId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Count of files handled so far, whether uploaded, skipped as already sent, FileExist or
     * FileTooLarge; it is also the index passed to uploadFile for the file in flight. With three
     * files where the second returns FileExist and the others return Ok, it ends at 3.
     */
    long currentIndex = 0;

    @Override
    public void onProgress(String taskKey, long currentIndex, long fileCount,
                           long sendBytes, long totalBytes) {

        // Callbacks for any other key are dropped, and the comparison ignores case. The
        // currentIndex parameter shadows the field, which this method leaves unchanged.
        if (!getKey().equalsIgnoreCase(taskKey)) {
            return;
        }

        mRealSentBytes = sendBytes;
        // Progress events use the counts reported by the transfer rather than this task's
        // counters.
        EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.OK, currentIndex, fileCount,
                sendBytes, totalBytes, FileSendStatus.Sending, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));
    }

    /**
     * Calls each listener in turn; an exception from one is logged and the rest are still called.
     * With no listeners it returns at once.
     */
    public void reportTaskFinished(boolean isCleanRecentQueue) {

        if (mListOnTaskStateListener == null || mListOnTaskStateListener.size() <= 0) {
            return;
        }

        for (TaskFinishedListener taskFinishedListener : mListOnTaskStateListener) {
            try {
                taskFinishedListener.TaskFinished(isCleanRecentQueue);
            }
            catch (Exception ex){
                mLogger.error("Exception on reportTaskFinished: ex = " + ex.getMessage());;
            }
        }
    };

    @Override
    public void run() {

        setState(TaskState.Running, true);

        // A null or empty list ends the run immediately with NoFiles and the clean flag true,
        // before any upload URL is built.
        if (files == null || files.size() == 0) {
            mLogger.info("run: File.End by file size");
            setState(TaskState.Finished, true);
            EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.NoFiles, 0, 0, 0,
                    0, FileSendStatus.End, getDeviceId(),getIPAddress(),getDeviceName()));
            return;
        }

        currentIndex = 0;
        long fileCount = getFileCount();
        // Opening event at index 0. On a later run, mSentFileSize already holds the bytes from
        // earlier Ok uploads unless an Unpaired result zeroed it.
        EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.OK, currentIndex, fileCount, mSentFileSize,
                totalBytes, FileSendStatus.Sending, getDeviceId(),getIPAddress(),getDeviceName()));


        // Built once per run from the device address and port, and used for every file in the
        // loop.
        String fileSaveUrl = "http://" + getIPAddress() + ":" + port;

        for (File file : files) {

            // The interrupt flag is checked before each upload starts and ends the run with Cancel
            // and the clean flag true. The same flag is also passed into uploadFile.
            if (mInterrupted.get()) {
                setState(TaskState.Finished, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.Cancel, currentIndex, fileCount, mSentFileSize,
                        totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));
                return;
            }

            // Files already delivered in an earlier run are only counted
            if (mSentFiles.contains(file)) {
                // The skipped file advances currentIndex and the manager's index, but its bytes
                // are not added to mSentFileSize again.
                currentIndex++;
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.OK, currentIndex, fileCount, mSentFileSize,
                        totalBytes, FileSendStatus.Sending, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());
                continue;
            }



            // The running counters, the interrupt flag and this listener go with each upload, and
            // the method returns a result code that picks the branch below.
            FileTransferUtil.UploadResult result = FileTransferUtil.uploadFile(getKey(), fileSaveUrl, file, this.mInterrupted,
                    this, currentIndex, fileCount, mSentFileSize, totalBytes, mFileSendType);

            // Only Ok adds the file's bytes and records it in mSentFiles, so a later run skips it.
            if (result.code == ResultCode.Ok) {
                mSentFileSize += file.length();

                // The list never grows past three entries; later successes are still counted but
                // not listed.
                if (this.sentFilesList.size() < 3) {
                    this.sentFilesList.add(file.getAbsolutePath());
                }

                currentIndex++;
                mSentFiles.add(file);

                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());
                continue;
            } else if (result.code == ResultCode.NotEnoughSpace) {

                // Most error branches follow this pattern: finish with the clean flag false,
                // report to the manager through dealwithErrorState, and post an End event that
                // carries result.errorCode and result.message. The timeout, network, cancel and
                // server-closed branches skip dealwithErrorState and send neither value.
                mLogger.debug("run: File.End by FileTransferError.NotEnoughSpace ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.NotEnoughSpace, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;
            } else if (result.code == ResultCode.InvalidParam) {
                mLogger.debug("run: File.End by FileTransferError.InvalidParam ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.InvalidParam, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;

            }
            else if (result.code == ResultCode.WriteFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.WriteFileFailed ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.WriteFileFailed, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;


            }else if (result.code == ResultCode.ParseJsonFail) {
                mLogger.debug("run: File.End by FileTransferError.ParseJsonFail ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.ParseJsonFail, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;

            } else if (result.code == ResultCode.PathNotExist) {
                mLogger.debug("run: File.End by FileTransferError.PathNotExist ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.PathNotExist, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;

            } else if (result.code == ResultCode.CreateFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.CreateFileFailed ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.CreateFileFailed, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;
            }
            else if (result.code == ResultCode.DeleteFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.DeleteFileFailed ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.DeleteFileFailed, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;
            }
            else if (result.code == ResultCode.CreateFolderFailed) {
                mLogger.debug("run: File.End by FileTransferError.CreateFolderFailed ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.CreateFolderFailed, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;
            }
            else if (result.code == ResultCode.NoPermission) {

                mLogger.debug("run: File.End by FileTransferError.NoPermission ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.NoPermission, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;

            }  else if (result.code == ResultCode.UploadFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.UploadFileFailed ");
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                // This result is posted as UploadFileFailedWithMessage, together with the message
                // returned by the transfer.
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.UploadFileFailedWithMessage, result.errorCode, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName(),result.message));

                return;
            }
            else if (result.code == ResultCode.NetworkTimeOut) {
                mLogger.debug("run: File.End by FileTransferError.NetworkTimeOut   file:" + file.getAbsolutePath());
                setState(TaskState.Finished, false);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.NetworkTimeOut, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));

                return;
            }
            else if (result.code == ResultCode.ClientNetworkFailed || result.code == ResultCode.ServerNetworkFailed) {
                // Client-side and server-side network failures share one event code, Network, and
                // the failing path is logged.
                mLogger.debug("run: File.End by FileTransferError.Network   file:" + file.getAbsolutePath());
                setState(TaskState.Finished, false);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.Network, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));

                return;

            } else if (result.code == ResultCode.Unknown) {
                // Unknown does call dealwithErrorState, but its event is posted as Failed and
                // carries neither errorCode nor message.
                mLogger.debug("run: File.End by FileTransferError.Unknown   file:" + file.getAbsolutePath());
                setState(TaskState.Finished, false);

                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(), result.code,true);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.Failed, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));

                return;

            } else if (result.code == ResultCode.FileExist) {
                // A file that already exists on the device counts as handled without adding its
                // bytes or entering mSentFiles, so a later run calls uploadFile for it again.
                currentIndex++;


                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.OK, currentIndex, fileCount, mSentFileSize,
                        totalBytes, FileSendStatus.Sending, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));
                continue;
            }
            else if (result.code == ResultCode.Unpaired) {
                mLogger.debug("run: post MediaSentEvent Unpaired  mServiceType:" + mServiceType + " DeviceName:" + getDeviceName());
                setState(TaskState.Finished, false);
                // Zeroed before the event, so the Unpaired event reports 0 sent bytes, while
                // mSentFiles keeps its entries.
                mSentFileSize = 0;

                // Unpairing is reported to the manager through dealwithUnPairedDevice instead of
                // dealwithErrorState.
                FileTransferManager.getInstance().dealwithUnPairedDevice(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.Unpaired, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));

                return;

            }else if (result.code == ResultCode.Cancelled) {
                // Posts the same Cancel code as the interrupt check at the top of the loop, but
                // finishes with the clean flag false.
                mLogger.debug("run: File.End by FileTransferError.Cancelled ");
                setState(TaskState.Finished, false);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.Cancel, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));

                return;
            }else if(result.code == ResultCode.FileTooLarge)
            {
                // Handled like FileExist: the file is counted but not sent, and with no continue
                // the loop still moves on because nothing follows the if chain.
                currentIndex++;

                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.OK, currentIndex, fileCount, mSentFileSize,
                        totalBytes, FileSendStatus.Sending, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));
            }
            else if(result.code == ResultCode.ServerClosed)
            {
                // ServerClosed ends like the network errors, without dealwithErrorState. A result
                // code that matches no branch leaves the file uncounted, and the loop goes on to
                // the next file.
                mLogger.debug("run: File.End by ServerClosed   file:" + file.getAbsolutePath());
                setState(TaskState.Finished, false);

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.ServerClose, currentIndex, fileCount,
                        mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));

                return;
            }
        }

        // Reached only when every file was handled without a result that ends the run.
        mLogger.debug("run: File.End by file end ");
        // The only path that both finishes with the clean flag true after uploads and removes this
        // task from the manager.
        setState(TaskState.Finished, true);

        FileTransferManager.getInstance().RemoveSendFileTask(mFileSendType, this,getDeviceId());
        // Final OK event. currentIndex equals the file count unless an unmatched result left a
        // file uncounted. mSentFileSize can be below totalBytes when files were skipped as
        // existing or too large.
        EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, this.mServiceType, DigitalAlbumError.OK, currentIndex, fileCount,
                mSentFileSize, totalBytes, FileSendStatus.End, getDeviceId(),getIPAddress(),this.sentFilesList,getDeviceName()));
    }
}
