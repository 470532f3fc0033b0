/*
 * Loads one page of a device's digital-album listing and posts it as a DownloadEvent tagged with
 * the device id, ip and notifyUi flag. run always asks DlnaManager for the port, and the reply
 * writes both this task's devicePort and the static RemoteTask.port. Only devicePort decides the
 * wait and the URL, so a port set by another task never lets this one skip the request. On
 * success, the parsed FileListResponse loads its thumbnails from the same host and port before the
 * event is posted.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.text.TextUtils;
import android.util.Log;

import callback.ActionCallback2;
import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.util.JsonUtils;
import dlna.DlnaManager;
import org.greenrobot.eventbus.EventBus;
import net.ApiClient;
import net.NetResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jupnp.model.meta.Device;
import org.json.JSONException;
import org.json.JSONObject;

public class PagedFileListTask extends RemoteTask implements Runnable {

    private int type;
    private int index;
    private int count;
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Volatile so that a write from the callback's thread is seen by run.
     */
    private volatile int devicePort;
    private boolean notifyUi;

    public PagedFileListTask(Device device, int type, int index, int count, boolean notifyUi) {
        super(device);
        this.type = type;
        this.index = index;
        this.count = count;
        this.notifyUi = notifyUi;
    }

    @Override
    public void run() {
        if (cancelled.get()) {
            return;
        }

        // Ask the device for its service port; the reply releases the latch.
        DlnaManager.getInstance().getPortInfo(device,
                new DeviceItem(device).findServiceType(DlnaManager.digitalAlbumType), false, new ActionCallback2() {

                    @Override
                    public void onComplete(boolean result, DLNAError arg1, Object arg2) {

                        int replyPort = (int) arg2;
                        devicePort = replyPort;
                        RemoteTask.port = replyPort;
                        Log.i("countDownLatch", "getPortInfo countDownLatch:" + latch.getCount());
                        latch.countDown();
                    }
                });

        // Read before the wait so that every event, including GetPort, carries them.
        String id = getDeviceId();
        String ip = getIp();

        // The port request is always sent. Only this device's own reply skips the wait.
        if (devicePort <= 0) {
            try {
                latch.await(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                Log.e("GetFileTask  :", e1.toString());
            }
        }
        // This local port hides the inherited shared one, so only this task's own reply is used.
        int port = devicePort;
        if (port <= 0) {
            EventBus.getDefault().post(new DownloadEvent(DigitalAlbumError.GetPort, null, id, ip, notifyUi));
            return;
        }

        // For example, type 1, index 0 and count 20 request /file/list?type=1&index=0&count=20
        // from the field ip.
        String url = String.format("http://%s:%s/file/list?type=%d&index=%d&count=%d", this.ip, port, type, index, count);

        NetResult result = ApiClient.getRaw(url);
        if (result.error == NetRequestError.Ok) {
            if (result.response != null && result.response.code == 0 && result.response.data != null) {
                String jsonString = null;
                try {
                    // The page sits under the "result" object in data; if that object is missing
                    // or unparsable, no event is posted at all.
                    jsonString = new JSONObject(result.response.data).getJSONObject("result").toString();
                } catch (JSONException e) {
                    Log.e("getFileTask : ", e.toString());
                }
                if (TextUtils.isEmpty(jsonString)) {
                    return;
                }
                FileListResponse response = JsonUtils.fromJson(jsonString, FileListResponse.class);

                response.loadThumbnails(this.ip, port);
                EventBus.getDefault().post(new DownloadEvent(DigitalAlbumError.OK, response.files, id, ip, notifyUi));
                return;
            }
        }

        // Same Unpaired substring check as the file list task, then Network for anything else.
        if (result.response != null && result.response.message != null
                && result.response.message.contains("Unpaired Device")) {
            EventBus.getDefault().post(new DownloadEvent(DigitalAlbumError.Unpaired, null, id, ip, notifyUi));
            return;
        }

        EventBus.getDefault().post(new DownloadEvent(DigitalAlbumError.Network, null, id, ip, notifyUi));
    }

}
