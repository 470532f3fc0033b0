/*
 * Pairs with a device whose address and port came from a QR code, running as a Runnable off the
 * caller's thread. run asks the device's pairing endpoint for its identity, parses the name and id
 * from the JSON reply, and records the pairing in the device search service, the TargetInfo, the
 * application and the static FileSendActivity.qrDeviceItem. Every outcome is reported only by
 * posting a GetQRPairedDeviceEvent on the default EventBus: OK with the new DeviceItem, Unpaired
 * when the server says so, or Network for any other failure.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.activity.FileSendActivity;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchManager;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.http.NetRequestError;
import com.obtazo.swiftlink.mirror.http.NetRequestResult;
import com.obtazo.swiftlink.mirror.http.WebServer;

import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PairDeviceByQrTask implements Runnable{

    private static final String BASE_URL_FORMAT = "http://%s:%s";
    private CountDownLatch countDownLatch = new CountDownLatch(1);
    private TargetInfo mTargetInfo = null;
    /**
     * Candidate addresses taken from the TargetInfo; run only ever contacts the first one.
     */
    private String[] mIps = null;
    private int mPort = 0;
    private Logger mLogger = Logger.getLogger(getClass());
    private DeviceItem.DeviceFunction deviceFunction;

    public PairDeviceByQrTask(TargetInfo targetInfo, DeviceItem.DeviceFunction deviceFunction) {
        mTargetInfo = targetInfo;
        mIps = targetInfo.getIp().split("\\|");
        mPort = targetInfo.getPort();
        this.deviceFunction=deviceFunction;
    }

    @Override
    public void run() {
        // The request is made synchronously here, so the task's thread blocks until the server
        // answers or the request fails.
        NetRequestResult requestResult = WebServer.pairedDevice(String.format(BASE_URL_FORMAT, mIps[0], mPort));
        DeviceItem deviceItem = null;
        // Success needs all four checks: no transport error, a parsed response, server code 0 and
        // a JSON body; anything else goes to the Unpaired or Network branch.
        if (requestResult.mNetErrorCode == NetRequestError.Ok &&
                requestResult.mServerResponse != null && requestResult.mServerResponse.mCode == 0 && requestResult.mServerResponse.mJsonResult != null) {
            mLogger.debug("getFileListJsonResult run: " + requestResult.mServerResponse.mJsonResult);

            try {
                JSONObject json = new JSONObject(requestResult.mServerResponse.mJsonResult);
                // The device name arrives URL-encoded, so "Living%20Room" becomes "Living Room"; a
                // missing key throws and ends in the Network event below.
                String name = URLDecoder.decode(json.getString("Device-Name"));
                String id = json.getString("Device-Id");

                // The pairing is stored against the first address only, matching the URL that was
                // just contacted.
                DeviceSearchManager.getInstance().getServiceOnly().setPairDevice(deviceFunction, mIps[0]);
                mTargetInfo.setId(id);
                mTargetInfo.setName(name);
                MirrorApplication.getInstance().setPairedDevice(new TargetDeviceInfo(mTargetInfo));
                deviceItem = new DeviceItem(id, name, mIps[0], deviceFunction.toString());
                // Published through a static field so the file-sending screen can pick up the
                // QR-paired device; the TargetInfo is attached so it carries the id and name set
                // above.
                FileSendActivity.qrDeviceItem = deviceItem;
                FileSendActivity.qrDeviceItem.setTargetInfo(mTargetInfo);
                mLogger.debug("setPairDevice by QR " + id + " " + name);

            } catch (Exception ex) {
                mLogger.error("setPairDevice by QR :" + ex.toString());
                EventBus.getDefault().post(new Events.GetQRPairedDeviceEvent(DigitalAlbumError.Network, mTargetInfo,null));
                return;
            }
            // OK is posted only when parsing and pairing succeeded; otherwise Network is posted above.
            mLogger.error("GetQRPairedDeviceEvent  OK");
            EventBus.getDefault().post(new Events.GetQRPairedDeviceEvent(DigitalAlbumError.OK, mTargetInfo,deviceItem));

        } else {
            // An error message containing "Unpaired Device" is the only case reported as Unpaired;
            // a null response or message falls through to Network.
            if (requestResult.mServerResponse != null && requestResult.mServerResponse.mMsg != null && requestResult.mServerResponse.mMsg.contains("Unpaired Device")) {
                mLogger.error("GetQRPairedDeviceEvent  Unpaired");
                EventBus.getDefault().post(new Events.GetQRPairedDeviceEvent(DigitalAlbumError.Unpaired, mTargetInfo,null));
                return;
            }
            mLogger.error("GetQRPairedDeviceEvent  Network");
            EventBus.getDefault().post(new Events.GetQRPairedDeviceEvent(DigitalAlbumError.Network, mTargetInfo,null));
        }
    }
}
