/*
 * Downloads one file from a device's file-transfer service over HTTP and posts the outcome as a
 * TextResult on the EventBus. run first makes sure the port shared by all RemoteTask objects is
 * known. To do that it asks the device through DlnaManager and waits on a one-shot latch that the
 * reply releases. It then builds the download URL from the inherited ip and that port, and maps
 * the ApiClient result onto OK, Network or Failed.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import android.util.Log;

import callback.ActionCallback2;
import com.obtazo.lib.dlna.entity.DLNAError;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import dlna.DlnaManager;
import org.greenrobot.eventbus.EventBus;
import net.ApiClient;
import net.NetResult;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jupnp.model.meta.Device;

public class FileDownloadTask extends RemoteTask implements Runnable {

    /**
     * Holds the desc argument, not the path argument; it is the key under which pendingNames
     * stores that path.
     */
    private String path;

    /**
     * Belongs to this task and is released by this task's own port reply.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * Static and shared by all download tasks; each construction adds an entry, and this class
     * never removes one.
     */
    public static HashMap<String, String> pendingNames = new HashMap<>();

    /**
     * Static, so each new task overwrites the name set by the task built before it.
     */
    public static String deviceName2;

    public FileDownloadTask(DeviceItem newItem, TargetInfo target, String desc, String path) {
        super(newItem, target);
        this.path = desc;
        pendingNames.put(desc, path);

        deviceName2 = newItem.getDeviceName();
    }

    public FileDownloadTask(Device device, String desc, String path) {
        super(device);
        this.path = desc;
        pendingNames.put(desc, path);

        deviceName2 = device.getDetails().getFriendlyName();
    }

    @Override
    public void run() {
        if (cancelled.get()) {
            return;
        }

        // Ask the device for its service port only when none is known yet.
        if (port == 0) {
            DlnaManager.getInstance().getPortInfo(device,
                    new DeviceItem(device).findServiceType(DlnaManager.fileTransferType), false, new ActionCallback2() {

                        @Override
                        public void onComplete(boolean result, DLNAError arg1, Object arg2) {

                            RemoteTask.port = (int) arg2;
                            Log.i("countDownLatch", "getPortInfo countDownLatch:" + latch.getCount());
                            latch.countDown();
                        }
                    });
        }

        // Waits up to 3000 ms for the reply to set port. A negative known port sent no request, so
        // the wait runs the full time before GetPort is posted.
        if (port <= 0) {
            try {
                latch.await(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e1) {
                Log.e("countDownLatch : ", e1.toString());
            }
        }

        if (port <= 0) {
            EventBus.getDefault().post(new TextResult(DigitalAlbumError.GetPort, null));
            return;
        }

        String URL = String.format("http://%s:%s/file/download", ip, port);

        NetResult nResult = null;

        try {
            nResult = ApiClient.downloadFile(URL, path);
        } catch (UnsupportedEncodingException e) {
            Log.e("WebServer.getTransferFiles : ", e.toString());
        }

        // Only error Ok with code 0 and data gives OK, and Unknown gives Network. A missing
        // result, response or data gives Failed with the path argument looked up from
        // pendingNames.
        if (nResult != null) {
            if (nResult.error != null && nResult.response != null) {
                Log.d("getFileData", "run: " + nResult.error + " " + nResult.response + " " + URL);
                if (nResult.response.data != null) {
                    if (nResult.error == NetRequestError.Ok && nResult.response.code == 0) {
                        EventBus.getDefault().post(new TextResult(DigitalAlbumError.OK, nResult.response.data));
                    } else if (nResult.error == NetRequestError.Unknown) {
                        EventBus.getDefault().post(new TextResult(DigitalAlbumError.Network, null));
                    } else {
                        EventBus.getDefault().post(new TextResult(DigitalAlbumError.Failed, nResult.response.data));
                    }
                } else {
                    EventBus.getDefault().post(new TextResult(DigitalAlbumError.Failed, pendingNames.get(path)));
                }
            } else {
                EventBus.getDefault().post(new TextResult(DigitalAlbumError.Failed, pendingNames.get(path)));
            }
        } else {
            EventBus.getDefault().post(new TextResult(DigitalAlbumError.Failed, pendingNames.get(path)));
        }
    }
}
