/*
 * Reads the album's play mode and display duration from the remote device and reports them over
 * EventBus. run() checks the inherited interrupt flag, then calls getSettings for each entry of
 * settingTypes in turn. Each call sends a GET to the URL from getSettingUrl and copies the parsed
 * value into the shared mDigitalAlbumSettings. The first failure posts a GetSettingsEvent with the
 * error and no settings, then stops. If both reads succeed, one OK event carries the filled
 * settings.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import android.text.TextUtils;

import app.util.JsonUtil;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.util.concurrent.CountDownLatch;

public class GetSettingsTask extends RemoteTask implements Runnable {
    private CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Fetch order: play mode is requested before duration, so if play mode fails, duration is
     * never asked for.
     */
    private final SettingType[] settingTypes = new SettingType[]
            {SettingType.playmode, SettingType.duration};

    /**
     * Filled one field per getSettings call and handed to subscribers in the final OK event.
     */
    private DigitalAlbumSettings mDigitalAlbumSettings = new DigitalAlbumSettings();

    public GetSettingsTask(TargetDeviceInfo targetDeviceInfo) {
        super(targetDeviceInfo);
    }

    /**
     * Maps the outcome to an error. An empty URL or a transport failure gives Network. A server
     * error of UnPairedClient, or a message containing "Unpaired Device", gives Unpaired. Any
     * other server error gives Network.
     */
    private DigitalAlbumError getSettings(SettingType type) {
        String url = getSettingUrl(type);

        if (TextUtils.isEmpty(url)) {
            return DigitalAlbumError.Network;
        }

        NetRequestResult res = ApiClient.getWithDeviceHeaders(url);
        if (null == res || NetErrorType.Ok != res.netError) {
            return DigitalAlbumError.Network;
        }

        if (GeneralProto.GeneralError.OK != res.generalError) {
            if (GeneralProto.GeneralError.UnPairedClient == res.generalError) {
                return DigitalAlbumError.Unpaired;
            } else if (null != res.serverResponse && null != res.serverResponse.message && res.serverResponse.message.contains("Unpaired Device")) {
                return DigitalAlbumError.Unpaired;
            } else {
                return DigitalAlbumError.Network;
            }
        }

        if (null != res.serverResponse.result) {
            // Only the field that matches type is copied, so one response never overwrites the
            // other setting.
            GetSettingInfo getSettingInfo = JsonUtil.fromJson(res.serverResponse.result, GetSettingInfo.class);
            if (type == SettingType.duration) {
                mDigitalAlbumSettings.setDuration(getSettingInfo.getDuration());
            }
            if (type == SettingType.playmode) {
                mDigitalAlbumSettings.setPlayMode(getSettingInfo.getPlayMode());
            }
        } else {
            return DigitalAlbumError.OK;
        }

        return DigitalAlbumError.OK;
    }

    public String getSettingUrl(SettingType type) {
        String url = null;
        if (type == SettingType.playmode) {
            url = getHost() + "/setting/order-mode/get";
        } else if (type == SettingType.duration) {
            url = getHost() + "/setting/show-time/get";
        }

        return url;
    }

    @Override
    public void run() {
        if(this.mInterrupted.get()){
            return;
        }

        for (SettingType type : settingTypes) {
            DigitalAlbumError error = getSettings(type);
            if (DigitalAlbumError.OK != error) {
                EventBus.getDefault().post(new Events.GetSettingsEvent(error, null));
                return;
            }
        }

        EventBus.getDefault().post(new Events.GetSettingsEvent(DigitalAlbumError.OK, mDigitalAlbumSettings));

    }
}
