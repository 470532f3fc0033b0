/*
 * Runnable that asks a target device for its album device list with an empty POST. It reports the
 * outcome as one GetTransferAlbumDevicesEvent on the default EventBus instead of returning a
 * value. Transport failures map to Network, pairing errors to Unpaired, and a successful reply to
 * OK with the parsed list. If the task is already interrupted when run starts, nothing is
 * requested and no event is posted.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import app.util.JsonUtil;

import android.util.Log;

import com.obtazo.swiftlink.mirror.entity.AlbumDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceTask extends RemoteTask implements Runnable {

    private static final String GET_DEVICE_LIST_URL_FORMAT = "http://%s:%s/device/list";

    private String TAG = "GetDeviceTask";
    String res;
    /**
     * A port of 0 keeps the port that RemoteTask set from the device.
     */
    public GetDeviceTask(TargetDeviceInfo device, int port) {
        super(device);
        if (port != 0) {
            this.port = port;
        }
    }

    @Override
    public void run() {
        if (mInterrupted.get()) {
            return;
        }
        if (mInterrupted.get()) {
            return;
        }
        // ip and port are inherited from RemoteTask.
        String url = String.format(GET_DEVICE_LIST_URL_FORMAT, ip, port);
        Log.d(TAG, url);
        NetRequestResult netRequestResult = ApiClient .postEmpty(url);

        // A missing result or a transport failure is reported as Network before any check of the
        // server's own status.
        if (netRequestResult == null
                || netRequestResult.netError != NetErrorType.Ok) {
            EventBus.getDefault().post(
                    new Events.GetTransferAlbumDevicesEvent(DigitalAlbumError.Network, null));
            return;
        }

        if (netRequestResult.generalError == GeneralProto.GeneralError.OK) {
            Log.d(TAG, "JsonResult: " + netRequestResult.serverResponse.result);
            ArrayList<AlbumDeviceInfo> albumDeviceInfos = new ArrayList<AlbumDeviceInfo>();

            // A null result still posts OK, with an empty list.
            if (netRequestResult.serverResponse.result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(
                            netRequestResult.serverResponse.result);
                    // Expects a JSON object with a devices array. Each element is turned back into
                    // a string and converted to AlbumDeviceInfo.
                    JSONArray devicesArray = jsonObject.getJSONArray("devices");

                    for (int i = 0; i < devicesArray.length(); i++) {
                        AlbumDeviceInfo item = JsonUtil.fromJson(devicesArray
                                        .get(i).toString(),
                                AlbumDeviceInfo.class);
                        albumDeviceInfos.add(item);
                    }

                } catch (JSONException ex) {
                    // Parse errors are only logged, and OK is still posted with whatever was
                    // collected; for example, a reply without a devices key posts OK with an empty
                    // list.
                    Log.e(TAG, "JSONException:" + ex.toString());
                }
            }

            EventBus.getDefault().post(
                    new Events.GetTransferAlbumDevicesEvent(DigitalAlbumError.OK,
                            albumDeviceInfos));
            return;

        } else if (netRequestResult.generalError == GeneralProto.GeneralError.UnPairedClient) {
            Log.d(TAG, "run:  Unpaired DeviceName:" + getDeviceName());
            EventBus.getDefault().post(
                    new Events.GetTransferAlbumDevicesEvent(
                            DigitalAlbumError.Unpaired, null));
        } else {
            // Other server errors still count as Unpaired when the message contains Unpaired
            // Device; anything else becomes Network.
            if (netRequestResult.serverResponse != null
                    && netRequestResult.serverResponse.message != null && netRequestResult.serverResponse.message .contains("Unpaired Device")) {
                EventBus.getDefault()
                        .post(new Events.GetTransferAlbumDevicesEvent(DigitalAlbumError.Unpaired, null));
                return;
            }
            EventBus.getDefault()
                    .post(new Events.GetTransferAlbumDevicesEvent(DigitalAlbumError.Network, null));
        }

    }

}
