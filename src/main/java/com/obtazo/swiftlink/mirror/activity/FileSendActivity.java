/*
 * Runs the screen that sends files to one target device. The launching intent carries a TargetInfo
 * and may carry a list of shared URIs; initListeners turns the target into a TargetDeviceInfo and
 * adds a SendFileFragment, onResumed sends the shared URIs, and onActivityResult passes picker
 * results to FileTransferManager. When a device must be paired first, pairTarget records why the
 * PairDialog was opened, and onPairSuccess reads it to resume the right step. EventBus delivers QR
 * pairing events between registration in initViews and removal in onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import analytics.AnalyticsManager;
import app.util.FileUtils;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;


import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.digitalgallery.DigitalAlbumError;
import com.obtazo.swiftlink.mirror.digitalgallery.Events;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferByTargetDevice;
import com.obtazo.swiftlink.mirror.digitalgallery.FileTransferManager;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.gallery.DeviceItem;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceStatusTypes;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.entity.dashboard.DashboardItem;
import com.obtazo.swiftlink.mirror.fragment.SendFileFragment;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.SelectFileDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;
import com.obtazo.swiftlink.mirror.ui.filepicker.FilePickerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileSendActivity extends BaseToolbarActivity implements MirrorController.ConnectStateListener, TargetDeviceProvider, SendFileFragment.FileSendCallback {

    private FrameLayout container;
    private SendFileFragment sendFileFragment;
    private TargetDeviceInfo targetDeviceInfo;
    /**
     * Set just before each PairDialog is shown: 1 by startPairingForTransfer, 2 by
     * onPrepareMirror, 3 by startPairing, 4 by handleDeviceStatus. onPairSuccess acts on 1, 2 and
     * 3, and does nothing for any other value.
     */
    private int pairTarget = 0; // 0 - nobody, 1 - file sending, 2 - connecting
    /**
     * Transfer waiting on pairing: onPairSuccess starts its pending tasks, while onPairCancel and
     * onPairFailed clear them.
     */
    private FileTransferByTargetDevice fileTransfer;
    private Logger classLogger = Logger.getLogger("FileSendActivity");
    final String logTag = "FileSendActivity d";


    /**
     * Extra key shared by both intent builders and initListeners.
     */
    private static String targetInfoExtraKey = "key_targetInfo";

    /**
     * Static fallback target that onMediaSendEvent uses when the QR event's device has no
     * underlying device; handleDeviceStatus clears it.
     */
    public static TargetDeviceInfo lastDeviceInfo;
    /** The device paired last by QR code (PairDeviceByQrTask). */
    public static DeviceItem qrDeviceItem;
    /**
     * True from initData until onDestroy; being static, one flag is shared by every instance.
     */
    public static boolean isActivityShowing;

    private boolean isFilePicking = false;
    private ArrayList selectedFiles = new ArrayList();
    /**
     * URIs to send, filled from the URI_LIST_KEY extra in initListeners or from a document picker
     * result; it becomes null when the extras lack that key.
     */
    private ArrayList uriList = new ArrayList();
    protected long startTime = 0;
    private String deviceId = "";

    private final String unpairDeviceIdKey = "UNPAIR_DEVICE_ID";

    /**
     * Last file list picked under request 8, keyed by the target's IP, so a new pick for the same
     * IP replaces the old list.
     */
    HashMap selectedFilesByIp = new HashMap();

    /**
     * Without a target the intent carries no extra, so initListeners returns before creating the
     * fragment.
     */
    public static Intent createIntent(Activity activity, TargetInfo targetInfo) {
        Intent intent = new Intent(activity, FileSendActivity.class);
        if (targetInfo == null) {
            return intent;
        }
        intent.putExtra(targetInfoExtraKey, targetInfo);
        return intent;
    }

    /**
     * The bundle is merged only when a target is given; initListeners reads URI_LIST_KEY from
     * these extras.
     */
    public static Intent createIntentWithBundle(Activity activity, TargetInfo targetInfo, Bundle bundle) {
        Intent intent = new Intent(activity, FileSendActivity.class);
        if (targetInfo == null) {
            return intent;
        }
        intent.putExtra(targetInfoExtraKey, targetInfo);

        intent.putExtras(bundle);
        return intent;
    }

    private void setTargetDeviceInfo(TargetDeviceInfo info) {
        this.targetDeviceInfo = info;
    }

    private void showSelectFileDialog(ArrayList uriList) {

        SelectFileDialog dialog = new SelectFileDialog(sendFileFragment);
        dialog.setData(this, uriList, targetDeviceInfo);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * An already-paired IP goes straight to handleDeviceStatus as OnlinePaired. Any other IP is
     * stored as OnlineUnPaired, and pairTarget 3 makes a successful PairDialog resume it in
     * onPairSuccess.
     */
    private void startPairing(final TargetInfo info) {
        FileTransferManager.getInstance().setTargetInfo(info);

        final TargetDeviceInfo device = new TargetDeviceInfo(MirrorApplication.getInstance().isPairedDeviceIp(info.getIp())
                ? TargetDeviceStatusTypes.OnlinePaired : TargetDeviceStatusTypes.OnlineUnPaired, info);
        if (MirrorApplication.getInstance().isPairedDeviceIp(info.getIp()) == true) {
            setTargetDeviceInfo(device);
            handleDeviceStatus(device);
        } else {
            pairTarget = 3;
            targetDeviceInfo = device;
            PairDialog.showPairDialog(getSupportFragmentManager());
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        Intent intent = getIntent();
        TargetInfo targetInfo = (TargetInfo) intent.getSerializableExtra(targetInfoExtraKey);
        // The URI list is read before the null-target return, so shared URIs are kept even when no
        // fragment is created.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The typed getParcelableArrayList overload exists from API 33; older releases use the
            // untyped form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                uriList = extras.getParcelableArrayList("URI_LIST_KEY", Uri.class);
            } else {
                uriList = extras.getParcelableArrayList("URI_LIST_KEY");
            }
        }
        if (targetInfo == null) return;


        targetDeviceInfo = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, targetInfo);
        sendFileFragment = new SendFileFragment(targetDeviceInfo);
        // When the fragment is absent, later code skips enableRating and passes false as the retry
        // flag.
        getSupportFragmentManager().beginTransaction().add(R.id.file_send_container, sendFileFragment).commit();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        setContentLayout(R.layout.activity_file_send);

        container = findViewById(R.id.file_send_container);
        isActivityShowing = true;
        setTitle(R.string.file_share);
        hideLeftButton();
        container.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        super.initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResumed() {
        if(uriList != null && !uriList.isEmpty()){
            //判断Uri列表是否都为无效文件
            if(targetDeviceInfo != null){
                // A URI counts as invalid when the second value from FileUtils.getFileInfo is 0.
                // Any invalid entry brings a toast, and the list is sent when at least one entry
                // is valid. Example: 3 URIs with 1 invalid give the toast and then a send; 2 URIs
                // that are both invalid give only the toast.
                int invalidFileCount = 0;
                for(Object object:uriList){
                    Uri uri = (Uri)object;
                    if(FileUtils.getFileInfo(MirrorApplication.getInstance().getApplicationContext(),uri).getSecond() == 0){
                        invalidFileCount++;
                    }
                }
                if(invalidFileCount > 0){
                    ToastHelper.getInstance().showLongResId(R.string.invalid_file_format);
                    Log.e("send_file_debug", "onFragmentReady->  invalidFileCount:" + invalidFileCount);
                }
                if(uriList.size() != invalidFileCount){
                    if(sendFileFragment != null){
                        sendFileFragment.enableRating();
                    }
                    // The retry flag is true only when the fragment exists and reports its retry
                    // control visible.
                    FileTransferManager.getInstance().sendFilesByUri(uriList, targetDeviceInfo, sendFileFragment != null && sendFileFragment.isRetryVisible());
                    classLogger.debug("Send File By Uri " + uriList + "; device :" + targetDeviceInfo.getDeviceName());
                }
            }else {
                ToastHelper.getInstance().showShortResId(R.string.send_failed);
            }
        }
    }

    @Override
    protected void onPairCancel() {
        super.onPairCancel();
        classLogger.info("FileSendActivity - onPairCancel: mPairTarget = " + this.pairTarget);
        if (fileTransfer != null) {
            fileTransfer.clearPendingTasks();
        }
    }

    @Override
    protected void onPairFailed(TargetDeviceInfo deviceInfo, int reason) {
        super.onPairFailed(deviceInfo, reason);
        classLogger.info("FileSendActivity - onPairFail: mPairTarget = " + this.pairTarget);
        if (fileTransfer != null) {
            fileTransfer.clearPendingTasks();
        }

        // Only reason 3 opens ConnectFailActivity, under request 104.
        if (reason == 3) {
            final Intent intent = ConnectFailActivity.createIntentFromDevice(this, deviceInfo, "EP_FileSendActivity_onPairFail", 2);
            startActivityForResult(intent, 104);
        }
    }

    @Override
    protected void onPairSuccess(TargetDeviceInfo deviceInfo) {
        classLogger.info("FileSendActivity - onPairSuccess: mPairTarget = " + this.pairTarget);
        switch (this.pairTarget) {
            case 1:
                if (fileTransfer != null) {
                    fileTransfer.startPendingTasks();
                }
                break;
            case 2:

                // runOnUiThread runs the block at once on the main thread and posts it otherwise.
                // startPairing checks the IP's paired state again: if the IP is paired, its status
                // is handled directly, and otherwise the dialog reopens with pairTarget 3.
                runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPairing(deviceInfo.getTargetInfo());
                        }
                    });
                break;
            case 3:

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTargetDeviceInfo(deviceInfo);
                        handleDeviceStatus(deviceInfo);
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
    }

    @Override
    protected int getConnectType() {
        return 2;
    }

    @Override
    public void onPrepareMirror(boolean granted, TargetInfo targetInfo) {
        if (granted) {
            targetDeviceInfo = new TargetDeviceInfo(TargetDeviceStatusTypes.OnlinePaired, targetInfo);
            pairTarget = 2;

            PairDialog.showPairDialog(getSupportFragmentManager());
        } else {
            AnalyticsManager.getInstance().sendEvent(deviceId, 3);

            ToastHelper.getInstance().showLongText(getString(R.string.launch_app_failed).replace("[app_name]", MirrorApplication.getInstance().getAppName()));
        }
    }

    @Override
    public TargetDeviceInfo getTargetDevice() {
        return targetDeviceInfo;
    }

    /**
     * Keeps the transfer so that pairing success starts its pending tasks and a cancel or failure
     * clears them.
     */
    public void startPairingForTransfer(TargetDeviceInfo deviceInfo, final FileTransferByTargetDevice fileByTarget) {
        targetDeviceInfo = deviceInfo;
        pairTarget = 1;
        fileTransfer = fileByTarget;
        PairDialog.showPairDialog(getSupportFragmentManager());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("FileSendActivity d", "requestCode : " + requestCode + "   resultCode:" + resultCode);
        // Only RESULT_OK is handled. Request 9 comes from the document picker and request 8 from
        // the photo, video and music pickers opened in onPermissionRationale.
        switch (resultCode) {

            case Activity.RESULT_OK:
                if (requestCode == 9) {
                    try {
                        // A fresh list replaces any earlier URIs. Clip data holds a
                        // multi-selection and getData a single pick; with neither, the dialog
                        // opens with an empty list. A null data intent throws inside the try and
                        // is only logged.
                        uriList = new ArrayList();
                        if (data.getClipData() != null) {     // pick multiple files
                            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                                final Uri uri = data.getClipData().getItemAt(i).getUri();
                                uriList.add(uri);
                                classLogger.debug("SELECT_FILE_BY_SAF, uri = " + uri);
                            }
                        } else if (data.getData() != null) {   // pick single file
                            final Uri uri = data.getData();
                            uriList.add(uri);
                            classLogger.debug("SELECT_FILE_BY_SAF single, uri = " + uri);
                        }
                        showSelectFileDialog(uriList);
                    } catch (Exception e) {
                        classLogger.error("sendFiles Exception:" + e);
                    }
                }else if(requestCode == 8){
                    try {
                        // The pickers return their choice in the selected_files extra. Rating is
                        // enabled only for a non-empty list, but sendFiles is called whenever a
                        // target exists.
                        selectedFiles = (ArrayList) data.getSerializableExtra("selected_files");
                        if(targetDeviceInfo!= null){
                            String ip = targetDeviceInfo.getIp();
                            if(selectedFilesByIp.containsKey(ip)){
                                selectedFilesByIp.replace(ip,selectedFiles);
                            }else {
                                selectedFilesByIp.put(ip,selectedFiles);
                            }
                            if(sendFileFragment != null){
                                if(selectedFiles != null && selectedFiles.size() > 0){
                                    sendFileFragment.enableRating();
                                }
                            }

                            FileTransferManager.getInstance().sendFiles(selectedFiles, targetDeviceInfo, sendFileFragment != null && sendFileFragment.isRetryVisible());
                            classLogger.debug("Send File " + selectedFiles + "device :" + targetDeviceInfo.getDeviceName());
                        }else {
                            ToastHelper.getInstance().showShortResId(R.string.send_failed);
                        }
                    } catch (Exception e) {
                        classLogger.error("sendFiles Exception:" + e);
                    }

                }


                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews.
        EventBus.getDefault().unregister(this);
        isActivityShowing = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaSendEvent(Events.GetQRPairedDeviceEvent event) {
        // On OK the event's device becomes the target, but if it has no underlying device the
        // static lastDeviceInfo replaces it, which may itself be null.
        if (event.errorCode == DigitalAlbumError.OK) {
            TargetDeviceInfo deviceInfo = event.searchDeviceItem;
            if (deviceInfo != null) {
                setTargetDeviceInfo(deviceInfo);
                if(deviceInfo.getDevice() == null){
                    setTargetDeviceInfo(lastDeviceInfo);
                }
            }

        }
        if (event.errorCode == DigitalAlbumError.Network) {
            classLogger.error("GetQRPairedDeviceEvent get network error");
            ToastHelper.getInstance().showShortResId(2131886421);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 101 with both location permissions granted refreshes the network state and stops
        // here.
        if (requestCode == 101
                && PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            NetworkMonitor.getInstance().updateNetwork(this);
            return;
        }
        // Reached for any request except a 101 with both location permissions granted. If the
        // request included the camera and it is granted, the scanner opens under request code 0.
        if (permissions != null && Arrays.asList(permissions).contains(Manifest.permission.CAMERA)
                && PermissionUtil.hasPermission(this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(this, ScanActivityForSmallQRCode.class);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Acts by status: OnlinePaired becomes the target and clears lastDeviceInfo; either offline
     * status only shows a not-available toast; OnlineUnPaired becomes the target and opens the
     * PairDialog with pairTarget 4. Any other status does nothing.
     */
    public void handleDeviceStatus(TargetDeviceInfo deviceInfo) {
        if (deviceInfo.getTargetDeviceStatus() == TargetDeviceStatusTypes.OnlinePaired) {
            setTargetDeviceInfo(deviceInfo);
            lastDeviceInfo = null;
        } else if (deviceInfo.getTargetDeviceStatus() == TargetDeviceStatusTypes.OfflinePaired ||
                deviceInfo.getTargetDeviceStatus() == TargetDeviceStatusTypes.OfflineUnPaired) {
            ToastHelper.getInstance().showLongResId(R.string.sender_not_available);
        } else if (deviceInfo.getTargetDeviceStatus() == TargetDeviceStatusTypes.OnlineUnPaired) {
            lastDeviceInfo = null;
            targetDeviceInfo = deviceInfo;
            pairTarget = 4;

            PairDialog.showPairDialog(getSupportFragmentManager());
        }
    }



    @Override
    protected void onPermissionRationale(String rationale, Bundle permissionRequestTag) {
        super.onPermissionRationale(rationale, permissionRequestTag);

        // The rationale string picks the action: LOCATION_PERMISSION on API 24 and up asks for
        // location, and a dashboard type name opens its picker. Photo, Video and Music return
        // under request 8 and File under 9, matching the two branches of onActivityResult.
        if (!TextUtils.isEmpty(rationale) && rationale.equals("LOCATION_PERMISSION") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DialogManager.getInstance().requestLocationPermission(this);
        }
        if (DashboardItem.DashboardItemType.Photo.name().equals(rationale)) {
            FilePickerActivity.startImagePicker(this, -1, getString(R.string.select_item), null, 8);
        } else if (DashboardItem.DashboardItemType.Video.name().equals(rationale)) {
            FilePickerActivity.startVideoPicker(this, -1, getString(R.string.select_item), null, 8);
        } else if (DashboardItem.DashboardItemType.Music.name().equals(rationale)) {
            FilePickerActivity.startAudioPicker(this, -1, getString(R.string.select_item), null, 8);
        } else if (DashboardItem.DashboardItemType.File.name().equals(rationale)) {
            FilePickerActivity.startDocumentPicker(this, -1, getString(R.string.select_item), null, 9);
        }
    }



    @Override
    protected void handleDialogAction(Bundle bundle) {
        super.handleDialogAction(bundle);
        // Only action 2 with the UNPAIR_DIALOG_TAG tag does anything: the device id comes from the
        // nested DIALOG_BUNDLE_DATA bundle, and a missing tag, bundle or id ends the method
        // without unpairing.
        int dialogAction = bundle.getInt("ACTION_TYPE");
        String dialogTag = bundle.getString("DIALOG_TAG");

        if (dialogAction == 2) {
            if(TextUtils.isEmpty(dialogTag)) return;

            if("UNPAIR_DIALOG_TAG".equals(dialogTag)){
                Bundle bundleData = bundle.getBundle("DIALOG_BUNDLE_DATA");
                if(bundleData == null) return;

                String deviceId = bundleData.getString(unpairDeviceIdKey);
                if(TextUtils.isEmpty(deviceId)) return;

                DeviceSearchServiceManager.getInstance().getService().unpairDevice(deviceId);
            }
        }
    }
}
