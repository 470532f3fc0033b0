package com.obtazo.swiftlink.mirror.activity;

import android.os.Bundle;
import android.view.View;

import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchService;
import com.obtazo.swiftlink.mirror.deviceService.DeviceSearchServiceManager;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;

import org.apache.log4j.Logger;

/**
 * Toolbar screen that finds, scans and pairs a receiver. The page type is the connect type of
 * TargetConnectActivity (1 mirror, 2 send files, 3 album, 7 signage, 8 device home). A scanned
 * target goes to onQrCodeScanned, then dealWithScanResult, which by default opens the page. The
 * pair dialog asks getTargetDevice for its target; its result comes back as onPairResult, and a
 * paired device as onPairSucceeded and onDeviceReady.
 */
public abstract class BasePairActivity extends BaseToolbarActivity implements TargetDeviceProvider {

    protected Logger baseLogger = Logger.getLogger(getClass().getSimpleName());

    protected int getPageType() {
        return getScreenType();
    }

    protected int getScreenType() {
        return 0;
    }

    @Override
    protected int getConnectType() {
        return getPageType();
    }

    protected void onPreCreate() {
    }

    @Override
    protected void beforeSetContentView() {
        super.beforeSetContentView();
        onPreCreate();
    }

    /**
     * Runs once the toolbar layout is bound, so subclasses can set their content layout here.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        initLayout(savedInstanceState);
    }

    protected void initLayout(Bundle savedInstanceState) {
        onInitView(savedInstanceState);
    }

    protected void onInitView(Bundle savedInstanceState) {
    }

    protected void onDialogCreated(String dialogTag, Bundle params) {
    }

    /**
     * The user agreed in the permission dialog.
     */
    protected void onPermissionGranted(String permission, Bundle bundle) {
    }

    @Override
    protected void onDialogConfirmed(String permission, Bundle args) {
        super.onDialogConfirmed(permission, args);
        onPermissionGranted(permission, args);
    }

    // Scanning

    protected void startScan() {
        requestScan();
    }

    @Override
    protected void navigateToTarget(TargetInfo targetInfo) {
        if (targetInfo != null) {
            onQrCodeScanned(targetInfo);
        }
    }

    protected void onQrCodeScanned(TargetInfo info) {
        dealWithScanResult(info);
    }

    protected void dealWithScanResult(TargetInfo targetInfo) {
        super.navigateToTarget(targetInfo);
    }

    // Pairing

    public TargetDeviceInfo getPendingDevice() {
        return null;
    }

    @Override
    public TargetDeviceInfo getTargetDevice() {
        return getPendingDevice();
    }

    @Override
    protected void onPairSuccess(TargetDeviceInfo targetDeviceInfo) {
        super.onPairSuccess(targetDeviceInfo);
        onPairResult(targetDeviceInfo, 1);
    }

    @Override
    protected void onPairFailed(TargetDeviceInfo targetDeviceInfo, int result) {
        super.onPairFailed(targetDeviceInfo, result);
        onPairResult(targetDeviceInfo, result);
    }

    /**
     * result is the pair dialog's code: 1 paired, 2 refused, 3 network error, 4 timeout.
     */
    protected void onPairResult(TargetDeviceInfo deviceInfo, int result) {
        if (result == 1) {
            onPairSucceeded(deviceInfo);
            onDeviceReady(deviceInfo);
        }
    }

    protected void onPairSucceeded(TargetDeviceInfo deviceInfo) {
    }

    protected void onDeviceReady(TargetDeviceInfo deviceInfo) {
    }

    // Searching

    protected void showSearchingState() {
        DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
        if (service != null) {
            service.searchDevice();
        }
    }

    protected void retrySearch() {
        DeviceSearchService service = DeviceSearchServiceManager.getInstance().getService();
        if (service != null) {
            service.onDevicesCleared();
        }
        showSearchingState();
    }

    // Toolbar

    public void showTitleBar(boolean show) {
        if (show) {
            showToolbar();
        } else {
            hideToolbar();
        }
    }

    public void showBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void setActionButton(int resId, View.OnClickListener listener) {
        setLeftButton(resId, listener);
    }

    public void resetActionButton() {
        hideLeftButton();
    }
}
