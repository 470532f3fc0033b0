/*
 * Uploads a list of content URIs one after another to a remote device over HTTP, and reports
 * progress and the outcome as MediaSentEvent posts on the default EventBus. The constructor totals
 * the byte sizes and fixes the task id, the service type and an optional port. run then walks the
 * files in order and calls FileTransferUtil.uploadFileByUri for each one, passing this object as
 * the ProgressListener, so onProgress receives byte counts tagged with this task's key. run,
 * onProgress and the getters share the counters currentIndex, mSentFileSize and mRealSentBytes.
 * Depending on each upload's result code, run either counts the file and moves on or stops with an
 * End event and a FileTransferManager notification.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import app.filetransfer.FileSendType;
import app.filetransfer.FileTransferUtil;
import app.filetransfer.ProgressListener;

import org.greenrobot.eventbus.EventBus;

import android.content.Context;
import android.net.Uri;

import com.obtazo.swiftlink.mirror.entity.FileInfoWithUri;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.jupnp.model.types.ServiceType;

/**
 * Serves both as the Runnable that drives the upload loop and as the listener it hands to the
 * uploader. run resets only currentIndex, so mSentFiles, sentFilesList and mSentFileSize carry
 * over if run executes again, and a second run skips every URI that was already uploaded.
 */
public class SendFileByUriTask extends RemoteTask implements Runnable, ProgressListener {

    /**
     * Holds the URIs that returned Ok in this task. run skips any file whose URI is already here,
     * which also skips a URI that appears twice in the list.
     */
    private HashSet<Uri> mSentFiles;

    /**
     * Holds the string form of the first three successfully uploaded URIs and no more, because of
     * the size check in run. It is attached to most events.
     */
    private ArrayList<String> sentFilesList;

    /**
     * Files in send order. The constructor iterates this list, so it must be non-null when the
     * task is built.
     */
    private ArrayList<FileInfoWithUri> files;
    Context mContext;
    private CountDownLatch countDownLatch = new CountDownLatch(1);
    private Logger mLogger = Logger.getLogger("SendFileByUriTask");

    public SendFileByUriTask(Context context, ArrayList<FileInfoWithUri> files, TargetDeviceInfo device, int port, FileSendType fileSendType) {
        super(device);
        this.mFileSendType=fileSendType;

        // The id comes from SendFileTask's generator, and getKey builds the progress key from it.
        mTaskId = SendFileTask.createTaskId();
        this.files = files;
        // For example, file sizes 100, 200 and 300 give totalBytes 600. The field initializer for
        // totalBytes runs before the constructor body even though it is declared later, so this
        // sum is kept.
        for (FileInfoWithUri file : files) {
            totalBytes += file.size;
        }
        ServiceType deviceServiceType = device.getServiceType();

        sentFilesList = new ArrayList<String>();
        // The service type is copied from the device once and then passed into every event.
        mServiceType = deviceServiceType;
        mSentFiles=new HashSet<Uri>();
        mSentFileSize=0;
        mContext=context;

        // A port of 0 leaves the port inherited from RemoteTask unchanged.
        if(port !=0){
            this.port=port;
        }
    }

    ServiceType mServiceType;

    /**
     * Sum of all file sizes, fixed at construction. It is the total reported in every event.
     */
    private long totalBytes = 0L;

    int mTaskId;

    FileSendType mFileSendType;

    public FileSendType getFileSendType() {
        return mFileSendType;
    }

    public int getTaskId() {
        return mTaskId;
    }

    /**
     * Bytes of the files attempted so far. run adds each file's size after its upload returns,
     * whatever the result, and the Unpaired branch resets it to 0.
     */
    long mSentFileSize = 0;

    /**
     * Number of files treated as handled. Ok, FileExist, FileTooLarge and already-sent URIs each
     * add one, and it is passed as the position in events.
     */
    long currentIndex = 0;


    public long getFileCount() {
        return files.size();
    }

    public long getCurrentIndex() {
        return currentIndex;
    }

   /**
    * The events posted here use SendFileTask.FileSendStatus, not this enum.
    */
   public enum FileSendStatus {
        PairDevice,GetPort, Sending, End
    }

    /**
     * This key is passed to uploadFileByUri and compared in onProgress. For example, task id 7
     * gives SendFileByUriTask_7.
     */
    public String getKey() {
        return "SendFileByUriTask_"+getTaskId();
    }

    /**
     * Starts as NotStart and becomes Running when run begins. Every exit from run sets it to
     * Finished.
     */
    TaskState mTaskState= TaskState.NotStart;

    private void setState(TaskState state){
        mTaskState=state;
    }

    public TaskState getTaskState(){
        return mTaskState;
    }


    /**
     * Holds the last sentSize that onProgress received. getCurrentBytes returns the same value.
     */
    long mRealSentBytes=0;

    public long getRealSentBytes() {
        return mRealSentBytes;
    }


    public long getCurrentBytes(){
        return mRealSentBytes;
    }

    public long getTotalBytes(){
        return totalBytes;
    }

    @Override
    public void onProgress(String key, long currentIndex, long count, long sentSize, long totalSize) {
        // Progress calls that carry another key are ignored. The comparison ignores case.
        if(!getKey().equalsIgnoreCase(key)){
            return;
        }
        // The new value replaces the old one rather than adding to it, so it holds whatever
        // running figure the uploader reports.
        mRealSentBytes=sentSize;

        EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.OK, currentIndex, count, sentSize, totalSize,SendFileTask.FileSendStatus.Sending, getDeviceId(), getIPAddress(),
                sentFilesList, getDeviceName()));
    }

    @Override
    public void run() {
        // The state is set to Running before the empty check, so an empty list also moves from
        // Running to Finished.
        setState(TaskState.Running);

        // A null or empty list ends at once with NoFiles and zero counts. FileTransferManager is
        // not told.
        if (files == null || files.size() == 0) {
            mLogger.info("run: File.End by file size");
            setState(TaskState.Finished);
            EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.NoFiles, 0, 0, 0,0,
                    SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(),  getDeviceName()));
            return;
        }

        currentIndex=0;
        long totalFileCount=getFileCount();

        // This opening event carries index 0, so listeners see the start before the first upload
        // returns.
        EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.OK, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                SendFileTask.FileSendStatus.Sending, getDeviceId(), getIPAddress(), getDeviceName()));
        // The base address is built once from the device's IP and the port, and every file in the
        // loop uses it.
        String addr = "http://" + getIPAddress() + ":" + port;

        for (FileInfoWithUri fileInfo : files) {
            // The interrupt flag is checked here before each file. The same flag is also passed
            // into the uploader, and a Cancelled result from it is handled further down.
            if (mInterrupted.get()) {
                setState(TaskState.Finished);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.Cancel, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                return;
            }

            // A URI that was already uploaded is counted as done without a new upload and without
            // adding its size to mSentFileSize.
            if(mSentFiles.contains(fileInfo.uri)){
                currentIndex++;

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.OK, currentIndex,totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.Sending, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                //update file send task detail for special device
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                continue;
            }


            // The running counters are passed in so the uploader can report progress against the
            // whole batch. Passing this as the listener routes those reports to onProgress.
            FileTransferUtil.UploadResult result = FileTransferUtil.uploadFileByUri(getKey(), mContext,
                    addr, fileInfo, mInterrupted, this,currentIndex,totalFileCount,mSentFileSize,getTotalBytes(),mFileSendType);
            // The size is added before the result is checked, so a failed file's bytes count as
            // sent. For example, with sizes 100 and 200 where the second returns NoPermission, the
            // End event shows 300 of 300.
            mSentFileSize += fileInfo.size;
            // Only an Ok result records the URI in mSentFiles and, while fewer than three are
            // held, in sentFilesList.
            if (result.code == FileTransferUtil.ResultCode.Ok) {
                if (sentFilesList.size() < 3) {
                    sentFilesList.add(fileInfo.uri.toString());
                }
                currentIndex++;

                mSentFiles.add(fileInfo.uri);

                //update file send task detail for special device
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

            } else if (result.code == FileTransferUtil.ResultCode.NotEnoughSpace) {
                mLogger.debug("run: File.End by FileTransferError.NotEnoughSpace ");
                setState(TaskState.Finished);
                // Each of these error branches passes the raw result code and true to
                // dealwithErrorState, then posts an End event carrying result.errorCode and
                // result.message.
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.NotEnoughSpace, result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.InvalidParam) {
                mLogger.debug("run: File.End by FileTransferError.InvalidParam ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.InvalidParam,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.WriteFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.WriteFileFailed ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.WriteFileFailed,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.ParseJsonFail) {
                mLogger.debug("run: File.End by FileTransferError.ParseJsonFail ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.ParseJsonFail,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.PathNotExist) {
                mLogger.debug("run: File.End by FileTransferError.PathNotExist ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.PathNotExist,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.CreateFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.CreateFileFailed ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.CreateFileFailed,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.DeleteFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.DeleteFileFailed ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.DeleteFileFailed,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.CreateFolderFailed) {
                mLogger.debug("run: File.End by FileTransferError.CreateFolderFailed ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.CreateFolderFailed,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.NoPermission) {
                mLogger.debug("run: File.End by FileTransferError.NoPermission ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.NoPermission,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.UploadFileFailed) {
                mLogger.debug("run: File.End by FileTransferError.UploadFileFailed ");
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                // UploadFileFailed is mapped to UploadFileFailedWithMessage so the message travels
                // with the error.
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.UploadFileFailedWithMessage,  result.errorCode,currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName(), result.message));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.NetworkTimeOut) {
                mLogger.debug("run: File.End by FileTransferError.NetworkTimeOut"+"   file:"+fileInfo.uri);
                setState(TaskState.Finished);
                // Timeout, the network failures and Cancelled end the run without calling
                // dealwithErrorState, and their events carry no errorCode or message.
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, mServiceType,DigitalAlbumError.NetworkTimeOut, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.ClientNetworkFailed || result.code == FileTransferUtil.ResultCode.ServerNetworkFailed) {
                mLogger.debug("run: File.End by FileTransferError.Network"+"   file:"+fileInfo.uri);
                setState(TaskState.Finished);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.Network, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.Unknown) {
                mLogger.debug("run: File.End by FileTransferError.Unknown"+"   file:"+fileInfo.uri);
                setState(TaskState.Finished);
                FileTransferManager.getInstance().dealwithErrorState(mFileSendType,getDeviceId(),result.code, true);
                // Unknown is reported as the generic Failed error, and it still goes through
                // dealwithErrorState.
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.Failed, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.FileExist) {
                // A file that already exists on the receiver counts as handled and the loop goes
                // on, but it is not added to mSentFiles or sentFilesList.
                currentIndex++;

                //update file send task detail for special device
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.OK, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.Sending, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
            }else if (result.code == FileTransferUtil.ResultCode.Unpaired) {
                mLogger.debug("run: post MediaSentEvent Unpaired " + " mServiceType:" + mServiceType + " DeviceName:"+getDeviceName());
                setState(TaskState.Finished);
                // The byte count is reset to 0 before the event is posted, so the Unpaired event
                // reports zero bytes sent.
                mSentFileSize=0;

                //update file send task detail for special device
                FileTransferManager.getInstance().dealwithUnPairedDevice(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.Unpaired, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                return;
            } else if (result.code == FileTransferUtil.ResultCode.Cancelled) {
                mLogger.debug("run: File.End by FileTransferError.Cancelled ");
                setState(TaskState.Finished);
                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.Cancel, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
                return;
            }else if (result.code == FileTransferUtil.ResultCode.FileTooLarge) {
                // A file that is too large is counted and skipped, and the loop continues with an
                // OK Sending event.
                currentIndex++;

                //update file send task detail for special device
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType, mServiceType,DigitalAlbumError.OK, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.Sending, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
            } else if (result.code == FileTransferUtil.ResultCode.ServerNetworkFailed) {
                currentIndex++;
                mLogger.debug("run: File.End by ServerNetworkFailed ");

                //update file send task detail for special device
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.Network, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.Sending, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
            } else if (result.code == FileTransferUtil.ResultCode.ServerClosed) {
                mLogger.debug("run: File.End by ServerClosed ");

                //update file send task detail for special device
                FileTransferManager.getInstance().updateCurrentIndex(mFileSendType,getDeviceId());

                EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.ServerClose, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                        SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
            }
        }
        // This point is reached only when the loop ends without an early return. Only this path
        // removes the task from FileTransferManager.
        mLogger.debug("run: File.End by file end ");
        setState(TaskState.Finished);
        //Remove this task
        FileTransferManager.getInstance().RemoveSendFileByUriTask(mFileSendType,this,getDeviceId());
        // The final OK End event carries the final counters, for example 3 of 3 files and 600 of
        // 600 bytes.
        EventBus.getDefault().post(new Events.MediaSentEvent(mFileSendType,mServiceType, DigitalAlbumError.OK, currentIndex, totalFileCount, mSentFileSize,totalBytes,
                SendFileTask.FileSendStatus.End, getDeviceId(), getIPAddress(), sentFilesList, getDeviceName()));
    }
}
