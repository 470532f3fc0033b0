/*
 * Asks a paired device's album service for the list of files offered for transfer and posts the
 * outcome as a GetTransferFilesEvent on the default EventBus. The constructor takes address and
 * port from RemoteTask, and a nonzero port argument overrides the device's album port. run, called
 * once, sends an empty POST, turns the JSON reply into FileTransferFileInfo objects and posts one
 * event, unless cancel was called before it started.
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
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRemoFileListTask extends RemoteTask implements Runnable {
    private CountDownLatch countDownLatch;
    private String TAG="GetRemoFileListTask";
    private static final String GET_FILES_URL_FORMAT = "http://%s:%s/file/download_list";
    public GetRemoFileListTask(TargetDeviceInfo targetDeviceInfo, int port) {
        super(targetDeviceInfo);
        countDownLatch = new CountDownLatch(1);
        if(port!=0){
            this.port=port;
        }
    }

    @Override
    public void run() {
        if(mInterrupted.get()){
            return;
        }
        String url=String.format(GET_FILES_URL_FORMAT,ip,port);
        Log.d(TAG,url);
        NetRequestResult httpResult= ApiClient.postEmpty(url);
        // A missing result or any transport error becomes a Network event with no list.
        if (httpResult == null || (httpResult.netError!= NetErrorType.Ok)) {
            EventBus.getDefault().post(new Events.GetTransferFilesEvent(DigitalAlbumError.Network, null));
            return;
        }

        if (httpResult.generalError== GeneralProto.GeneralError.OK) {
            Log.d(TAG,"JsonResult: "+httpResult.serverResponse.result+"");
            ArrayList<FileTransferFileInfo> paths=new ArrayList<>();
            if(httpResult.serverResponse.result!=null){
                try {
                    // The reply must be an object whose paths array holds one JSON object per
                    // file; each element is turned back into text and mapped to
                    // FileTransferFileInfo by JsonUtil.
                    JSONObject jsonObject = new JSONObject(httpResult.serverResponse.result );
                    JSONArray paths_array = jsonObject.getJSONArray("paths");
                    for(int i=0;i<paths_array.length();i++) {
                        paths.add(JsonUtil.fromJson(paths_array.get(i).toString(),FileTransferFileInfo.class));
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first JSON error, but entries already added stay in the
                    // list and are still posted as OK.
                    Log.e(TAG,"JSONException:" +e.toString());
                }
            }
            // An empty or unreadable list is reported as an empty list.
            if(paths.size()==0){
                EventBus.getDefault().post(new Events.GetTransferFilesEvent(DigitalAlbumError.OK, paths));
                return;
            }
            EventBus.getDefault().post(new Events.GetTransferFilesEvent(DigitalAlbumError.OK, paths));
        } else if (httpResult.generalError== GeneralProto.GeneralError.UnPairedClient) {
            Log.d(TAG,"run: " + " Unpaired DeviceName:"+getDeviceName());
            // An UnPairedClient error is reported as Unpaired without a list.
            EventBus.getDefault().post(new Events.GetTransferFilesEvent(DigitalAlbumError.Unpaired, null));
        } else {
            // Other general errors still count as Unpaired when the server message contains the
            // text Unpaired Device; everything else becomes Network.
            if(httpResult.serverResponse!=null&&httpResult.serverResponse.message!=null
                    &&httpResult.serverResponse.message.contains("Unpaired Device")){
                EventBus.getDefault().post(new Events.GetTransferFilesEvent(DigitalAlbumError.Unpaired, null));
            }else {
                EventBus.getDefault().post(new Events.GetTransferFilesEvent(DigitalAlbumError.Network, null));
            }
        }
    }
}
