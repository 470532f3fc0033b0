/*
 * Sends one album setting to the remote device and reports the outcome over EventBus; the type
 * given at construction chooses the setting. run() builds the URL from that type and the supplied
 * settings. If the inherited interrupt flag is set, it stops there; otherwise saveSettings sends
 * an empty POST. A SettingsEvent follows, carrying either an error with no settings or OK with the
 * settings object passed in.
 */
package com.obtazo.swiftlink.mirror.digitalgallery;

import org.greenrobot.eventbus.EventBus;

import app.filetransfer.ApiClient;
import app.filetransfer.NetErrorType;
import app.filetransfer.NetRequestResult;

import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.enums.GeneralProto;

import java.util.concurrent.CountDownLatch;

public class SaveSettingTask extends RemoteTask implements Runnable {
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    private DigitalAlbumSettings mDigitalAlbumSettings;
    private SettingType mSettingType;

    public SaveSettingTask(SettingType type,DigitalAlbumSettings digitalAlbumSettings,TargetDeviceInfo targetDeviceInfo) {
        super(targetDeviceInfo);
        mDigitalAlbumSettings = digitalAlbumSettings;
        mSettingType = type;
    }

    /**
     * Errors map as in the read task: an empty URL or a transport failure is Network,
     * UnPairedClient or an "Unpaired Device" message is Unpaired, and any other server error is
     * Network.
     */
    private void saveSettings(String url) {
        if (TextUtils.isEmpty(url)) {
            EventBus.getDefault().post(new Events.SettingsEvent(DigitalAlbumError.Network,null));
            return;
        }

        NetRequestResult res = ApiClient.postEmpty(url);
        if (null == res || NetErrorType.Ok != res.netError) {
            EventBus.getDefault().post(new Events.SettingsEvent(DigitalAlbumError.Network,null));
            return;
        }

        if (GeneralProto.GeneralError.OK != res.generalError) {
            if (GeneralProto.GeneralError.UnPairedClient == res.generalError) {
                EventBus.getDefault().post(new Events.SettingsEvent(DigitalAlbumError.Unpaired,null));
            } else if (null != res.serverResponse && null != res.serverResponse.message && res.serverResponse.message.contains("Unpaired Device")) {
                EventBus.getDefault().post(new Events.SettingsEvent(DigitalAlbumError.Unpaired,null));
            } else {
                EventBus.getDefault().post(new Events.SettingsEvent(DigitalAlbumError.Network,null));
            }
            return;
        }

        // A success event is posted only when the response carries a result.
        if (null != res.serverResponse.result) {
            EventBus.getDefault().post(new Events.SettingsEvent(DigitalAlbumError.OK,mDigitalAlbumSettings));
        }

    }



    /**
     * The value is sent as a query parameter. The duration is multiplied by 1000 first, so a
     * stored 5 is sent as 5000. A type other than the two handled gives a null URL, which
     * saveSettings reports as Network.
     */
    public String getSettingUrl() {
        String url = null;
        if (mSettingType == SettingType.playmode) {
            url = getHost() + "/setting/order-mode/set?mode="+ mDigitalAlbumSettings.getPlayMode();
        } else if (mSettingType == RemoteTask.SettingType.duration) {
            url = getHost() + "/setting/show-time/set?time="+ mDigitalAlbumSettings.getDuration()*1000;
        }

        return url;
    }

    @Override
    public void run() {
        String url = getSettingUrl();
        if(this.mInterrupted.get()){
            return;
        }

        saveSettings(url);
    }
}
