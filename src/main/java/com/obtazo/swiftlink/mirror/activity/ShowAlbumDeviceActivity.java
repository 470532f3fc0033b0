/*
 * Shows the album devices known to the gallery manager and lets the user confirm or leave.
 * initData registers with EventBus, shows the loading view and calls requestDevices, which calls
 * the manager's getDevices on a background thread. The reply comes back as a
 * GetTransferAlbumDevicesEvent that onMediaSendEvent handles on the main thread: it shows the
 * list, the empty view, or a pair dialog when the reply says Unpaired. A lost connection raises a
 * tagged message dialog, and handleDialogAction closes the screen when that dialog reports back.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.NetworkMonitor;
import app.util.UiUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalGalleryManager;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;

import app.adapters.AlbumDeviceAdapter;

import org.greenrobot.eventbus.ThreadMode;

public class ShowAlbumDeviceActivity extends BaseToolbarActivity implements TargetDeviceProvider , NetworkMonitor.ConnectivityListener {

    RecyclerView deviceList;
    AlbumDeviceAdapter adapter;
    private View loadingView;
    private ConstraintLayout emptyView;
    private TextView confirmButton;
    /**
     * Null until a reply reports Unpaired; from then on it holds the manager's current device,
     * which getTargetDevice returns.
     */
    private TargetDeviceInfo currentDevice = null;

    /**
     * Each call starts a new thread so the fetch stays off the UI thread; the device list is never
     * returned here, it only arrives through onMediaSendEvent.
     */
    private void requestDevices() {
        new Thread(() -> fetchDevices()).start();
    }

    /**
     * Static, so the worker thread holds no reference to the activity; the request is made for the
     * manager's current device.
     */
    private static void fetchDevices() {
        DigitalGalleryManager galleryManager = DigitalGalleryManager.getInstance();
        galleryManager.getDevices(galleryManager.getCurrentDevice());
    }


    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        // Registered before requestDevices runs, so the reply posted by the fetch finds this
        // subscriber; onDestroy undoes it.
        EventBus.getDefault().register(this);

        setContentLayout(R.layout.activity_show_album_device_list);
        setTitle(R.string.smart_gallery_fake_off);
        loadingView = findViewById(R.id.layout_loading);
        // Stays visible until the first reply arrives, whatever its error code.
        loadingView.setVisibility(View.VISIBLE);
        confirmButton = findViewById(R.id.tv_smart_gallery_concept_confirm);
        emptyView = findViewById(R.id.layout_empty);
        deviceList = findViewById(R.id.rv_album_device);
        deviceList.setLayoutManager(new LinearLayoutManager(this));

        requestDevices();
        UiUtil.setUnderline(confirmButton, getString(R.string.ok));

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries no extras, so the caller learns only that the user confirmed.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Paired with removeConnectivityListener in onDestroy so the monitor drops this activity
        // once it is destroyed.
        NetworkMonitor.getInstance().addConnectivityListener(this, true);
    }

    @Override
    protected void onPairCancel() {
        // Cancelling pairing closes the screen rather than leaving it without a device list.
        finish();
    }

    @Override
    public TargetDeviceInfo getTargetDevice() {
        return currentDevice;
    }

    @Override
    protected void handleDialogAction(Bundle data) {
        super.handleDialogAction(data);
        // Only the no-network dialog's tag closes the screen; any other tag gets just the base
        // handling.
        String dlgTag = data.getString("DIALOG_TAG");
        if (TextUtils.equals(dlgTag, "NETWORK_DISABLE_TAG")) {
            finish();
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected, int transport, String netId, String msg) {
        if (!connected) {
            // The tag lets handleDialogAction recognise this dialog later; a connected callback
            // shows nothing and does not refetch.
            DialogManager.createMessageDialogWithTag(getString(R.string.notice)
                    , getString(R.string.no_network)
                    , getSupportFragmentManager(),
                    "NETWORK_DISABLE_TAG");
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        NetworkMonitor.getInstance().removeConnectivityListener(this);
    }

    /**
     * Runs on the main thread because it changes views. If the code is OK and the list is empty,
     * the empty view replaces the list. If the list is non-empty, a new adapter is set. If the
     * list is null, or the code is anything other than OK or Unpaired, only the loading view is
     * hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    public void onMediaSendEvent(final Events.GetTransferAlbumDevicesEvent event) {
        loadingView.setVisibility(View.GONE);
        deviceList.setVisibility(View.VISIBLE);

        if (event.errorCode == DigitalAlbumError.OK) {
            if (event.listAlbumDevices != null) {
                if (event.listAlbumDevices.size() == 0) {
                    Log.d("ReceiveDevice", "onMediaSendEvent: get listAlbumDevices == 0 ");
                    emptyView.setVisibility(View.VISIBLE);
                    deviceList.setVisibility(View.GONE);
                } else {
                    // A fresh adapter is built for every reply instead of updating the old one.
                    adapter = new AlbumDeviceAdapter(this, event.listAlbumDevices);
                    deviceList.setAdapter(adapter);
                }
            }
        }

        if(event.errorCode == DigitalAlbumError.Unpaired) {
            // Captured before the dialog opens so getTargetDevice already returns this device
            // while the dialog is showing.
            currentDevice = DigitalGalleryManager.getInstance().getCurrentDevice();
            PairDialog.showPairDialog(getSupportFragmentManager());
        }

    }
}
