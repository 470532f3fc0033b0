/*
 * Deletes a batch of files on a remote device and reports the outcome as a DeleteFilesEvent on the
 * default EventBus. run() collects the file paths, checking the inherited mInterrupted flag before
 * and after, sends them as a JSON body to the device host's "/file/delete" endpoint, and maps the
 * reply to OK, Unpaired or Network. On OK the event carries the caller's list, trimmed of any file
 * the server named in its result; on errors it carries null.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;
import app.util.JsonUtil;

import android.util.Log;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DeleteFileTask extends RemoteTask implements Runnable {
    private ArrayList<RemoteFileInfo> files;
    private String TAG = "";
    private CountDownLatch countDownLatch = new CountDownLatch(1);
    public DeleteFileTask(ArrayList<RemoteFileInfo> files, TargetDeviceInfo targetDeviceInfo) {
        super (targetDeviceInfo);
        // The list is kept by reference and run() removes entries from it in place, so the
        // caller's own list changes.
        this.files = files;
    }


    @Override
    public void run() {
        // An empty or null list returns without posting any event, so subscribers hear nothing in
        // that case.
        if (files == null || files.size() == 0){
            return;
        }

        String url = getHost() + "/file/delete";
        String deviceId = getDeviceId();
        String ipAddress = getIPAddress();
        ArrayList<String> paths = new ArrayList<>();
        for (RemoteFileInfo remoteFileInfo:files){
            // Checked per item so a cancellation stops the task before any request is sent.
            if(mInterrupted.get())
            {
                return;
            }
            paths.add(remoteFileInfo.getPath());
        }
        if(mInterrupted.get())
        {
            return;
        }

        // Wraps the path list serialized by JsonUtil.listToJson as the value of a "files" key.
        String param = "{\"files\":" + JsonUtil.listToJson(paths) +"}";
        NetRequestResult requestResult = ApiClient.postJson(url, param);
        // A null result or any netError other than Ok is reported as Network with no file list.
        if (requestResult != null && requestResult.netError == NetErrorType.Ok) {
            if(requestResult.generalError == GeneralProto.GeneralError.OK)
            {
                String result = requestResult.serverResponse.result;
                if(result !=null)
                {
                    RemoteFilesInfo remoteFilesInfo = null;
                    try {
                        // A parse failure leaves remoteFilesInfo null, which falls to the else
                        // branch and reports OK with the full list.
                        remoteFilesInfo = JsonUtil.fromJson(result,  RemoteFilesInfo.class);
                    }catch (Exception e)
                    {
                        Log.e(TAG, "Exception:" + e.toString());
                    }
                    if(remoteFilesInfo != null && remoteFilesInfo.files !=null && remoteFilesInfo.files.size() > 0)
                    {
                        // Drop the files the server reported back from the local list.
                        List<RemoteFileInfo> remoteFileInfoList = new ArrayList<RemoteFileInfo>();
                        // Matches paths case-insensitively; for example, sending /a, /b and /c and
                        // getting back /B leaves /a and /c in the posted list.
                        for (RemoteFileInfo file : remoteFilesInfo.files)
                        {
                            for (RemoteFileInfo dfile :files)
                            {
                                if(file.getPath().equalsIgnoreCase(dfile.getPath()))
                                {
                                    remoteFileInfoList.add(dfile);
                                }
                            }
                        }
                        // The matched objects come from files itself, so removeAll finds them even
                        // if RemoteFileInfo relies on identity equality.
                        files.removeAll(remoteFileInfoList);
                        EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.OK, files, deviceId, ipAddress));
                    }
                    else
                    {
                        EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.OK, files, deviceId, ipAddress));
                    }

                }
                else
                {
                    // A reply with no result content counts as full success too.
                    EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.OK, files, deviceId, ipAddress));
                }

            }
            else if(requestResult.generalError == GeneralProto.GeneralError.UnPairedClient)
            {
                Log.d(TAG, "run:  Unpaired DeviceName:"+ getDeviceName());
                // Unpaired events carry no file list.
                EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.Unpaired, null, deviceId, ipAddress));
            }
            else
            {
                // Besides the Unpaired error code, a server message containing "Unpaired Device"
                // is also treated as Unpaired; any other failure becomes Network.
                if(requestResult.serverResponse != null && requestResult.serverResponse.message != null && requestResult.serverResponse.message.contains("Unpaired Device"))
                {
                    EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.Unpaired, null, deviceId, ipAddress));
                }
                else
                {
                    EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.Network, null, deviceId, ipAddress));
                }
            }
        } else {
            EventBus.getDefault().post(new Events.DeleteFilesEvent(DigitalAlbumError.Network, null, deviceId, ipAddress));
        }
    }
}
