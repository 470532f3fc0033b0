/*
 * Drives the flow from a QR scan to a connected target for screens that differ by getConnectType.
 * requestScan debounces taps and checks the network and camera permission. startQrScan then
 * launches the scanner with request code 0, and onActivityResult passes its result through
 * handleScanResult to navigateToTarget, which either starts an asynchronous mirror connection or
 * opens a feature screen. The mirror path continues through onPrepareMirror and the prepare screen
 * (request 2), whose outcome can open a broken or fail page. Those pages and the scan-fail page
 * (requests 104, 105, 106) can send the user back into requestScan.
 */
package com.obtazo.swiftlink.mirror.activity;


import analytics.Analytics;
import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.digitalSignage.DigitalSignageActivity;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import org.apache.log4j.Logger;

import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.ToastHelper;

public abstract class TargetConnectActivity extends BaseActivity implements MirrorController.ConnectStateListener {

    /**
     * Time in milliseconds of the last accepted requestScan call, used for its one-second
     * debounce.
     */
    protected long lastClickTime = 0;
    protected Logger log = Logger.getLogger(getClass().getSimpleName());
    private TargetInfo target;

    /**
     * A null intent is ignored. The result code defaults to 1, which returns at once. Code 5 shows
     * the unsupported-platform dialog, 2 opens the connect-fail page, 4 opens the scan-fail page
     * and 3 navigates to the target. With 3 and no target, the scan-fail page opens and
     * navigateToTarget then logs and returns.
     */
    private void handleScanResult(Intent data) {
        if (data == null) {
            return;
        }

        // The source is recorded before the result is inspected, so it is set even when the result
        // leads nowhere.
        MirrorController.getInstance().setMirrorSource("ScanQRCode");

        target = (TargetInfo) data.getSerializableExtra("result");
        int scanResult = data.getIntExtra("KEY_SCAN_RESULT", 1);
        data.getBooleanExtra("KEY_IS_BUSINESS_USER", false);
        int featureType = data.getIntExtra("KEY_FEATURE_TYPE", 1);

        if (scanResult == 1) {
            return;
        }

        if (scanResult == 5) {
            String platformName = getString(R.string.win7);
            String msg = getString(R.string.toast_unsupport_platform).replace("[PLATFORM_NAME]", platformName);
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getAppName(), msg, getSupportFragmentManager());
            return;
        }

        if (scanResult == 2) {
            Intent intent = ConnectFailActivity.createIntentFromDevice(this, new TargetDeviceInfo(target), "EP_ScanEnabledActivity_handleScanResult", featureType);
            startActivityForResult(intent, 104);
            return;
        }

        if (scanResult == 4 || (scanResult == 3 && target == null)) {
            startActivityForResult(ScanFailActivity.createIntent(this, false, featureType), 106);
        }

        if (3 == scanResult) {
            navigateToTarget(target);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // The logger is created again after super.initData; getClass gives the concrete subclass
        // in both places.
        log = Logger.getLogger(getClass().getSimpleName());

    }

    /**
     * Chooses what navigateToTarget does: 1 starts a mirror connection, 2 opens FileSendActivity,
     * 3 TVAlbumActivity, 7 DigitalSignageActivity and 8 DeviceHomeActivity. Any other value does
     * nothing, and onPrepareMirror acts only for 1.
     */
    protected abstract int getConnectType();

    protected void requestScan() {
        // Taps within one second of the last accepted one are dropped. With lastClickTime at 5000
        // ms, a call at 5600 ms returns; a call at 6100 ms proceeds and moves lastClickTime to
        // 6100.
        if (System.currentTimeMillis() - lastClickTime < 1 * 1000) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }

        boolean networkConn = NetworkMonitor.getInstance().ensureNetworkAvailable(this);
        // Without a network the Wi-Fi error dialog is shown, and its buttons come back through
        // handleDialogAction.
        if (networkConn) {
            boolean isCameraPermissionGranted = PermissionUtil.hasPermission(this, Manifest.permission.CAMERA);
            if (isCameraPermissionGranted) {
                startQrScan();
            } else {
                // This decides whether the permission dialog offers a button to grant the
                // permission. onPermissionRationale starts the scan when it is called for the
                // camera.
                boolean isShowAuthorizationButton = MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.CAMERA);
                DialogManager.createPermissionGrantDialog(getString(R.string.setting_permission_closed),
                        getString(R.string.setting_permission_camera_dialog_content),
                        Manifest.permission.CAMERA,
                        isShowAuthorizationButton,
                        getSupportFragmentManager());
            }
        } else {
            DialogManager.createWifiErrorDialog(getString(R.string.open_wifi), getString(R.string.qr_scan_tips), getSupportFragmentManager());
        }
    }

    protected void startQrScan() {
        try {
            // The scanner opens only when requestCameraPermission returns true. Any exception is
            // logged and the scan does not start, with nothing shown to the user.
            if (PermissionUtil.requestCameraPermission(this, null)) {
                Analytics.logEventName("ScanQRCode");
                Intent intent = ScanActivityForSmallQRCode.createIntent(getConnectType(), this);
                this.startActivityForResult(intent, 0);
            }
        } catch (Exception e) {
            log.error("Error failed to start scan" + e.toString());
        }
    }

    protected void navigateToTarget(TargetInfo targetInfo) {
        if (targetInfo == null) {
            log.info("toTargetFunction return targetDeviceInfo == null");
            return;
        }
        // For type 1 this activity is passed as the connect-state listener, so the outcome arrives
        // later through onPrepareMirror; the other types just open a screen with the target.
        if (getConnectType() == 1) {
            MirrorApplication.getInstance().setOldUserFlag(true);
            MirrorController.getInstance().connectAsync(this, targetInfo, this);
        } else if (getConnectType() == 3) {
            startActivity(TVAlbumActivity.createIntent(this, targetInfo));
        } else if (getConnectType() == 2) {
            startActivity(FileSendActivity.createIntent(this, targetInfo));
        } else if (getConnectType() == 7) {
            startActivity(DigitalSignageActivity.createIntent(this, targetInfo));
        } else if(getConnectType() == 8) {
            startActivity(DeviceHomeActivity.createIntent(this, targetInfo));
        }
    }

    @Override
    public void onPrepareMirror(boolean result, TargetInfo targetInfo) {
        // On success the prepare screen starts with request code 2. On failure a long toast shows
        // the app name in place of [device_name].
        if (getConnectType() == 1) {
            if (result) {
                try {
                    log.info("set targetInfo : " + targetInfo);
                    startActivityForResult(new Intent(this, MirrorPrepareActivity.class), 2);
                } catch (Exception e) {
                    log.error("prepareMirror Exception: " + e.toString());
                }
            } else {
                String msg = getString(R.string.disable_screen_mirroring);
                msg = msg.replace("[device_name]", MirrorApplication.getInstance().getAppName());
                ToastHelper.getInstance().showLongText(msg);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            boolean isModeErr = false;
            boolean isFail = false;
            // Missing data leaves both flags false, so no further page opens.
            if (data != null) {
                isModeErr = data.getBooleanExtra("KEY_IS_BROKEN", false);
                isFail = data.getBooleanExtra("KEY_IS_FAIL", false);
            }

            // KEY_IS_BROKEN wins over KEY_IS_FAIL when both are set, and neither page opens if the
            // controller holds no target.
            if (isModeErr && (MirrorController.getInstance().getTargetInfo() != null)) {
                log.info("start broken page");
                Intent intent = ConnectBrokenActivity.newIntent(this,
                        MirrorController.getInstance().getTargetInfo().getIp(),
                        String.valueOf(MirrorController.getInstance().getTargetInfo().getPort()));
                startActivityForResult(intent, 105);
            } else if (isFail && (MirrorController.getInstance().getTargetInfo() != null)) {
                log.info("start fail page");
                Intent intent = ConnectFailActivity.createIntentFromParams(this,
                        MirrorController.getInstance().getTargetInfo().getIp(),
                        MirrorController.getInstance().getTargetInfo().getSSID(),
                        MirrorController.getInstance().getTargetInfo().getClientType(),
                        MirrorController.getInstance().getTargetInfo().getVersion(),
                        "EP_ScanEnableActivity_onActivityResult",
                        1);
                startActivityForResult(intent, 104);
            }
        } else if (requestCode == 0) {
            handleScanResult(data);
        } else if (requestCode == 104) {
            // Requests 104, 105 and 106 are handled alike: only an OK result whose FINISH_TYPE is
            // 2 starts another scan, and FINISH_TYPE defaults to 0.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int type = data.getIntExtra("FINISH_TYPE", 0);
                    if (2 == type) {
                        requestScan();
                    }
                }
            }
        } else if (requestCode == 105) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int type = data.getIntExtra("FINISH_TYPE", 0);
                    if (2 == type) {
                        requestScan();
                    }
                }
            }
        } else if (requestCode == 106) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int type = data.getIntExtra("FINISH_TYPE", 0);
                    if (2 == type) {
                        requestScan();
                    }
                }
            }

        }
    }

    @Override
    protected void onPermissionRationale(String permission, Bundle args) {
        super.onPermissionRationale(permission, args);
        if (permission.equals(Manifest.permission.CAMERA)) {
            startQrScan();
        }
    }

    @Override
    protected void handleDialogAction(Bundle args) {
        super.handleDialogAction(args);
        // A missing ACTION_TYPE reads as 0, which no case handles, and an empty or missing
        // DIALOG_TAG returns early. Every case acts only for the Wi-Fi error dialog.
        int action = args.getInt("ACTION_TYPE");
        String dialogTag = args.getString("DIALOG_TAG");
        if (TextUtils.isEmpty(dialogTag)) {
            return;
        }
        switch (action) {
            case 2:
                if (dialogTag.equals("DIALOG_WIFI_ERROR")) {
                    // If no activity handles the Wi-Fi settings action, startActivity throws and
                    // the general settings screen opens instead.
                    try {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
            case 1:
                if (dialogTag.equals("DIALOG_WIFI_ERROR")) {
                    // Goes straight to startQrScan, bypassing requestScan's debounce and network
                    // check.
                    startQrScan();
                }
                break;
            case 8:
                if (dialogTag.equals("DIALOG_WIFI_ERROR")) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Opens the tethering screen of the system settings app by explicit
                        // component; if it can't be started, the general settings screen opens
                        // instead.
                        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$TetherSettingsActivity");
                        intent.setComponent(comp);
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                break;
        }
    }
}
