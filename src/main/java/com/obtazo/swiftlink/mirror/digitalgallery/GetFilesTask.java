/*
 * Runnable that lists one page of files of a given type from a target with a GET carrying device
 * headers, and reports the result as a GetFilesEvent on the default EventBus. Unlike the by-id
 * variant, it sends no device id and has a single request form. Each event echoes the request: the
 * device id and address from the accessors, the preview flag and the page index, so a receiver can
 * match replies to requests. If interrupted before it starts, it makes no request and posts no
 * event.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

public class GetFilesTask extends RemoteTask implements Runnable {

    private static final String GET_FILES_URL_FORMAT = "http://%s:%s/file/list?type=%d&index=%d&count=%d";
    private static final String Test_Device = "http://%s:%s/device/support";

    private static final String GET_FILES_URL_FORMAT_EX = "http://%s:%s/file/listex?type=%d&index=%d&count=%d";

    private int type;
    private int index;
    private int count;
    private boolean isGetForPreview;

    private Logger mLogger = Logger.getLogger("SendFileTask");
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    public GetFilesTask(TargetDeviceInfo device, int type, int index,
                        int count, boolean isGetForPreview, int port) {
        super(device);
        this.type = type;
        this.index = index;
        this.count = count;
        this.isGetForPreview = isGetForPreview;

        // A port of 0 keeps the port RemoteTask set from the device.
        if (port != 0) {
            this.port = port;
        }
    }

    @Override
    public void run() {
        if (mInterrupted.get()) {
            return;
        }

        // The local ip shadows the field: the event gets getIPAddress(), while the URL and the
        // thumbnails use this.ip.
        String deviceid =  getDeviceId();
        String ip = getIPAddress();
        // For example, type 1, index 40 and count 20 give file/list?type=1&index=40&count=20 on
        // the target's ip and port.
        String url = String.format(GET_FILES_URL_FORMAT, this.ip, port, type, index, count);
        NetRequestResult netRequestResult = ApiClient
                .getWithDeviceHeaders(url);
        // A transport failure or a missing result posts Network with a null file list.
        if (netRequestResult == null
                || netRequestResult.netError != NetErrorType.Ok) {
            EventBus.getDefault().post(
                    new Events.GetFilesEvent(DigitalAlbumError.Network, null, deviceid, ip,
                            isGetForPreview, index));
            return;
        }

        if (netRequestResult.generalError == GeneralProto.GeneralError.OK) {
            String jsonString = netRequestResult.serverResponse.result;
            // A null result is posted as Network, so a receiver waiting for GetFilesEvent still gets one.
            if (jsonString != null) {
                RemoteFilesInfo result = JsonUtil.fromJson(
                        jsonString, RemoteFilesInfo.class);
                // Thumbnail URLs point at the same ip and port the list came from.
                result.setThumbnailURL(this.ip, port);
                EventBus.getDefault().post(
                        new Events.GetFilesEvent(DigitalAlbumError.OK, result.files,
                                deviceid, ip, isGetForPreview, index));
            } else {
                EventBus.getDefault().post(
                        new Events.GetFilesEvent(DigitalAlbumError.Network, null, deviceid, ip,
                                isGetForPreview, index));
                return;
            }
            mLogger.debug("run: get files OK ");
            return;
        } else if (netRequestResult.generalError == GeneralProto.GeneralError.UnPairedClient) {
            // A server status of UnPairedClient maps directly to Unpaired, with no list.
            EventBus.getDefault().post(
                    new Events.GetFilesEvent(
                            DigitalAlbumError.Unpaired, null, deviceid, ip,
                            isGetForPreview, index));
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
