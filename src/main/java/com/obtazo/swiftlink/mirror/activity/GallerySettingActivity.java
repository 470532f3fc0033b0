/*
 * Shows and edits the slideshow duration and play mode of the gallery's current device.
 * afterCreate registers for EventBus and requests the settings. onGetSettingEvent fills the radio
 * buttons from the device's reply or from the locally cached copy, the radio listeners send each
 * changed value through DigitalGalleryManager, and onSaveSettingEvent keeps or reverts the change.
 * An Unpaired error stores the device for getTargetDevice and opens the PairDialog.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumSettings;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.RemoteTask;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GallerySettingActivity extends BaseToolbarActivity implements TargetDeviceProvider
{
    private RadioButton duration2Button;
    private RadioButton duration3Button;
    private RadioButton duration60Button;
    private RadioButton playModeButton0;
    private RadioButton playModeButton1;
    private RadioButton playModeButton2;
    /**
     * Last confirmed values. Checking a radio from code fires its listener, and the save methods
     * return early when the value equals these, so refreshing the radios sends nothing.
     */
    private int currentDuration;
    private int currentPlayMode;
    private String deviceId;
    /**
     * Edited in place by the save methods, and replaced by each successful get or save event.
     */
    private DigitalAlbumSettings settings;
    private View progressView;

    /**
     * Only the newly checked button acts; the button being unchecked also fires, with isChecked
     * false, and is ignored. Buttons 0, 1 and 2 map to play modes 0, 1 and 2.
     */
    private CompoundButton.OnCheckedChangeListener playModeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked) {
                int viewId = buttonView.getId();
                if (viewId == playModeButton0.getId()) {
                    savePlayMode(0);
                }
                if (viewId == playModeButton1.getId()) {
                    savePlayMode(1);
                }
                if (viewId == playModeButton2.getId()) {
                    savePlayMode(2);
                }
            }
        }
    };

    /**
     * Buttons map to durations 60, 3 and 2, the same values checkDurationRadio accepts.
     */
    private CompoundButton.OnCheckedChangeListener durationListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (isChecked) {
                int viewId = buttonView.getId();
                if (viewId == duration60Button.getId()) {
                    saveDuration(60);
                }
                if (viewId == duration3Button.getId()) {
                    saveDuration(3);
                }
                if (viewId == duration2Button.getId()) {
                    saveDuration(2);
                }
            }
        }
    };

    /**
     * Example: with currentDuration 3, picking the 60 button calls saveDuration(60), shows the
     * progress view, writes 60 into settings and asks the manager to save it. currentDuration
     * stays 3 until onSaveSettingEvent reports OK.
     */
    private void saveDuration(int duration)
    {
        if (currentDuration == duration)
            return;

        progressView.setVisibility(View.VISIBLE);
        settings.setDuration(duration);
        DigitalGalleryManager.getInstance().saveSettings(RemoteTask.SettingType.duration, DigitalGalleryManager.getInstance().getCurrentDevice(), settings);
    }

    private void savePlayMode(int mode)
    {
        if (currentPlayMode == mode)
            return;

        progressView.setVisibility(View.VISIBLE);
        settings.setPlayMode(mode);
        DigitalGalleryManager.getInstance().saveSettings(RemoteTask.SettingType.playmode, DigitalGalleryManager.getInstance().getCurrentDevice(), settings);
    }

    /**
     * Device that PairDialog gets through getTargetDevice; null until a get or save event reports
     * Unpaired.
     */
    private TargetDeviceInfo unpairedDevice = null;



    @Override protected void initListeners() {

    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_gallery_setting);
        setTitle(R.string.slideshow_settings);
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        playModeButton0 = (RadioButton) findViewById(R.id.rb_playMode0);
        playModeButton0.setOnCheckedChangeListener(playModeListener);
        playModeButton1 = (RadioButton) findViewById(R.id.rb_playMode1);
        playModeButton1.setOnCheckedChangeListener(playModeListener);
        playModeButton2 = (RadioButton) findViewById(R.id.rb_playMode2);
        playModeButton2.setOnCheckedChangeListener(playModeListener);
        duration2Button = (RadioButton) findViewById(R.id.rb_duration2);
        duration2Button.setOnCheckedChangeListener(durationListener);
        duration3Button = (RadioButton) findViewById(R.id.rb_duration3);
        duration3Button.setOnCheckedChangeListener(durationListener);
        duration60Button = (RadioButton) findViewById(R.id.rb_duration60);
        duration60Button.setOnCheckedChangeListener(durationListener);
        progressView = findViewById(R.id.progressView);
    }

    /**
     * Dismissing the pair dialog closes the screen.
     */
    @Override protected void onPairCancel() {
        finish();
    }

    /**
     * Registration comes before the request so the reply event can be received; the progress view
     * stays until onGetSettingEvent hides it.
     */
    @Override protected void afterCreate() {
        EventBus.getDefault().register(this);
        progressView.setVisibility(View.VISIBLE);
        DigitalGalleryManager.getInstance().getSettings(DigitalGalleryManager.getInstance().getCurrentDevice());
    }

    @Override
    public TargetDeviceInfo getTargetDevice() {
        return unpairedDevice;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetSettingEvent(Events.GetSettingsEvent event)
    {
        int playMode;
        int duration;
        // On OK the device's values are cached locally. On error, the cached settings for the
        // current device's id are used instead, and only a network error shows a toast.
        if (event.errorCode == DigitalAlbumError.OK) {
            settings = event.digitalAlbumSettings;
            playMode = settings.getPlayMode();
            duration = event.digitalAlbumSettings.getDuration();
            currentPlayMode = playMode;
            currentDuration = duration;
            MirrorApplication.getInstance().saveDigitalAlbumSettings(event.digitalAlbumSettings);
        } else {
            TargetDeviceInfo currentDevice = DigitalGalleryManager.getInstance().getCurrentDevice();
            deviceId = currentDevice != null ? currentDevice.getId() : null;
            settings = MirrorApplication.getInstance().getDigitalAlbumSettings(deviceId);
            if (event.errorCode == DigitalAlbumError.Network) {
                ToastHelper.getInstance().showShortResId(R.string.get_setting_failed);
            }
        }
        // The current values are set before the radios are checked, so the listeners see no change
        // and send no save.
        playMode = settings.getPlayMode();
        duration = settings.getDuration();
        currentPlayMode = playMode;
        currentDuration = duration;
        checkPlayModeRadio(playMode);
        checkDurationRadio(duration);
        progressView.setVisibility(View.GONE);

        // After the radios are filled, Unpaired also stores the current device and opens the
        // PairDialog; with no current device nothing more happens.
        if (event.errorCode == DigitalAlbumError.Unpaired) {
            TargetDeviceInfo localDeviceInfo = DigitalGalleryManager.getInstance().getCurrentDevice();
            if (localDeviceInfo == null)
                return;

            unpairedDevice = localDeviceInfo;
            PairDialog.showPairDialog(getSupportFragmentManager());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On OK the new values are cached and saved locally. On any error the radios
     * revert to the last confirmed values, and the listeners skip saving those.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveSettingEvent(Events.SettingsEvent event)
    {
        if (event.errorCode == DigitalAlbumError.OK) {
            settings = event.digitalAlbumSettings;
            currentPlayMode = settings.getPlayMode();
            currentDuration = event.digitalAlbumSettings.getDuration();
            MirrorApplication.getInstance().saveDigitalAlbumSettings(event.digitalAlbumSettings);
        } else {
            if (event.errorCode == DigitalAlbumError.Network) {
                ToastHelper.getInstance().showShortResId(R.string.get_setting_failed);
            }
            checkPlayModeRadio(currentPlayMode);
            checkDurationRadio(currentDuration);
        }
        progressView.setVisibility(View.GONE);
        TargetDeviceInfo localDeviceInfo;
        // Unpaired reverts the radios like any error, then offers pairing for the current device
        // if there is one.
        if (event.errorCode == DigitalAlbumError.Unpaired) {
            checkPlayModeRadio(currentPlayMode);
            checkDurationRadio(currentDuration);
            localDeviceInfo = DigitalGalleryManager.getInstance().getCurrentDevice();
            if (localDeviceInfo == null)
                return;

            unpairedDevice = localDeviceInfo;
            PairDialog.showPairDialog(getSupportFragmentManager());
        }
    }

    /**
     * Values other than 60, 3 and 2 leave the duration radios as they are.
     */
    public void checkDurationRadio(int duration)
    {
        switch (duration) {
            case 60:
                duration60Button.setChecked(true);
                break;
            case 3:
                duration3Button.setChecked(true);
                break;
            case 2:
                duration2Button.setChecked(true);
                break;
        }
    }

    /**
     * Play modes other than 0, 1 and 2 change no radio.
     */
    public void checkPlayModeRadio(int playMode)
    {
        switch (playMode) {
            case 0:
                playModeButton0.setChecked(true);
                break;
            case 1:
                playModeButton1.setChecked(true);
                break;
            case 2:
                playModeButton2.setChecked(true);
                break;
        }
    }
}
