/*
 * Downloads one file from a paired device's album service over HTTP and reports the outcome as a
 * GetTransferFileDataEvent on the default EventBus. The constructor takes the device address and
 * port from RemoteTask and records the remote path against a local file name in a map shared by
 * all instances. run, called once on a worker thread, performs the request and posts exactly one
 * event unless cancel was called before it started.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import android.util.Log;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class GetRemoFileDataTask extends RemoteTask implements Runnable {
    private String mPath;
    private CountDownLatch countDownLatch;
    private static final String GET_FILES_URL_FORMAT = "http://%s:%s/file/download";
    /**
     * Static, so a path registered by any instance stays available; run reads it back to name the
     * file in Failed and Unpaired events.
     */
    public static HashMap<String, String>onLinePathToLocalPath =new HashMap<>();
    /**
     * Static and overwritten by each constructor, so it holds the name of the device from the most
     * recently created task.
     */
    public static String mDeviceName;
    public GetRemoFileDataTask(TargetDeviceInfo targetDeviceInfo, String path,String fileName, int port) {
        super(targetDeviceInfo);
        countDownLatch = new CountDownLatch(1);
        mPath = path;
        onLinePathToLocalPath.put(mPath,fileName);
        mDeviceName=targetDeviceInfo.getDeviceName();
        // Zero keeps the port read from the device info.
        if(port!=0){
            this.port=port;
        }
    }

    @Override
    public void run() {
        NetRequestResult httpResult=null;
        // A task cancelled before it starts posts no event at all.
        if(mInterrupted.get()){
            return;
        }
        String url=String.format(GET_FILES_URL_FORMAT,ip,port);
        try {
            httpResult = ApiClient.downloadFile(url, mPath);
        } catch (UnsupportedEncodingException e) {
            Log.e("WebServer.getTransferFiles : ", e.toString());
        }
        // A null result, whether from the encoding failure above or from the client, is reported
        // as a Network error, the same as a transport failure.
        if (httpResult == null || (httpResult.netError != NetErrorType.Ok)) {
            EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.Network, null));
            return;
        }

        if (httpResult.generalError == GeneralProto.GeneralError.OK) {
            Log.d("getFileData", "run: "+httpResult.netError+" "+httpResult.serverResponse+" "+url);
            // Success needs a non-null result body and server code 0; the event then carries the
            // server's result string.
            if (httpResult.serverResponse.result != null&&httpResult.netError == NetErrorType.Ok&&httpResult.serverResponse.code==0) {
                EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.OK, httpResult.serverResponse.result));
            } else if (httpResult.serverResponse.result == null) {
                // With no result body, the event carries the local file name registered for this
                // path instead.
                EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.Failed, onLinePathToLocalPath.get(mPath)));
            } else {
                // A non-null result with a nonzero server code reaches this branch and is posted
                // as Failed with the server's result.
                if(httpResult.netError==NetErrorType.Unknown) {
                    EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.Network, null));
                }else{
                    EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.Failed, httpResult.serverResponse.result));
                }
            }
        } else if (httpResult.generalError == GeneralProto.GeneralError.UnPairedClient) {
            // Unpaired here, and any other general error below, both carry the local file name
            // registered for mPath.
            EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.Unpaired, onLinePathToLocalPath.get(mPath)));
        } else {
            EventBus.getDefault().post(new Events.GetTransferFileDataEvent(DigitalAlbumError.Failed, onLinePathToLocalPath.get(mPath)));
        }
    }
}
