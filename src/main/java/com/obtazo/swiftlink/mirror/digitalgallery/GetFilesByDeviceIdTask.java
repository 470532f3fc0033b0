/*
 * Runnable that fetches one page of files for a selected device from a target and posts the
 * outcome as a GetFilesEvent on the default EventBus. The request form depends on the target's
 * album features, read once in the constructor. When features exist it sends a JSON POST to the v2
 * endpoint; otherwise it sends a GET whose query carries id, type, index and count. A successful
 * reply is parsed into RemoteFilesInfo, given thumbnail URLs for this target, and its files
 * forwarded; transport failures, null results and server errors map to Network or Unpaired. An
 * interrupted task posts nothing.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.entity.GetFileArgs;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import org.apache.log4j.Logger;

public class GetFilesByDeviceIdTask extends RemoteTask implements Runnable {
    private Logger mLogger = Logger.getLogger("GetFilesByDeviceIdTask");
    private static final String GET_FILES_URL_FORMAT = "http://%s:%s/file/list?id=%s&type=%d&index=%d&count=%d";
    private static final String GET_FILES_V2_URL_FORMAT = "http://%s:%s/v2/file/list";
    private String selectedDeviceId;
    private int type;
    private int index;
    private int count;
    /**
     * Whether this array has any entries decides between V2 and V1.
     */
    private String[] mArrFeatures;

    /**
     * Echoed back in every event, together with index, so a receiver can match the reply to its
     * request.
     */
    private boolean isGetForPreview;

    public GetFilesByDeviceIdTask(TargetDeviceInfo targetDeviceInfo,String selectedDeviceId, int type,
                                  int index, int count, boolean isGetForPreview, int port) {
        super(targetDeviceInfo);
        this.selectedDeviceId = selectedDeviceId;
        this.type = type;
        this.index = index;
        this.count = count;
        this.isGetForPreview = isGetForPreview;

        mArrFeatures = targetDeviceInfo.getAlbumFeatures();
        if (port != 0) {
            this.port = port;
        }
    }

    private NetRequestResult GetFilesV1() {
        // type, index and count are formatted with %d as decimal integers; the id is inserted as
        // given.
        String url = String.format(GET_FILES_URL_FORMAT, ip, port, selectedDeviceId, type, index, count);
        mLogger.debug("GetFilesV1, url = " + url);
        return ApiClient.getWithDeviceHeaders(url);
    }

    /**
     * V2 sends the feature array as type, and the int type field is not sent at all on this path.
     */
    private NetRequestResult GetFilesV2() {
        String url = String.format(GET_FILES_V2_URL_FORMAT, ip, port);
        GetFileArgs args = new GetFileArgs();
        args.id = selectedDeviceId;
        args.count = count;
        args.index = index;
        args.type = mArrFeatures;

        String json = JsonUtil.toJson(args);
        mLogger.debug("GetFilesV2, url = " + url + "; content = " + json);
        return ApiClient.postJsonBody(url, json);
    }

    @Override
    public void run() {
        if (mInterrupted.get()) {
            return;
        }
        // These accessor values go into the event. The local ip shadows the ip field, which is why
        // the thumbnail call below names this.ip.
        String deviceid =  getDeviceId();
        String ip = getIPAddress();

        NetRequestResult netRequestResult = null;
        // Null or empty features fall back to V1.
        if (mArrFeatures != null && mArrFeatures.length > 0) {
            netRequestResult = GetFilesV2();
        } else {
            netRequestResult = GetFilesV1();
        }

        if (netRequestResult == null || netRequestResult.netError != NetErrorType.Ok) {
            // A missing result or a transport failure posts Network with a null file list.
            EventBus.getDefault().post(new Events.GetFilesEvent(DigitalAlbumError.Network, null, deviceid, ip, isGetForPreview, index));
            return;
        }

        if (netRequestResult.generalError == GeneralProto.GeneralError.OK) {
            String jsonString = netRequestResult.serverResponse.result;
            if (jsonString != null) {
                RemoteFilesInfo result = JsonUtil.fromJson(jsonString, RemoteFilesInfo.class);
                // Thumbnail URLs are built from the same ip field and port that this request used.
                result.setThumbnailURL(this.ip, port);
                EventBus.getDefault().post(new Events.GetFilesEvent(DigitalAlbumError.OK, result.files, deviceid, ip, isGetForPreview, index));
            } else {
                // A null result is posted as Network, so a receiver waiting for GetFilesEvent still gets one.
                EventBus.getDefault().post(new Events.GetFilesEvent(DigitalAlbumError.Network, null, deviceid, ip, isGetForPreview, index));
                return;
            }
            mLogger.debug("run: get files OK, jsonResult = " +  jsonString);

        } else if (netRequestResult.generalError == GeneralProto.GeneralError.UnPairedClient) {
            EventBus.getDefault().post(new Events.GetFilesEvent(DigitalAlbumError.Unpaired, null, deviceid, ip, isGetForPreview, index));
        } else {
            // Other server errors count as Unpaired only when the message contains Unpaired
            // Device; everything else is Network.
            if (netRequestResult.serverResponse != null && netRequestResult.serverResponse.message != null && netRequestResult.serverResponse.message.contains("Unpaired Device")) {
                EventBus.getDefault().post(new Events.GetFilesEvent(
                        DigitalAlbumError.Unpaired, null, deviceid, ip,
                        isGetForPreview, index));
                return;
            }
            EventBus.getDefault().post(new Events.GetFilesEvent(
                    DigitalAlbumError.Network, null, deviceid, ip,
                    isGetForPreview, index));
        }
    }
}
