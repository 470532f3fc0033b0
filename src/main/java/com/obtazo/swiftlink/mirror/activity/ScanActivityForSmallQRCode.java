/*
 * Scans a QR code, turns the text into a target device, runs pairing, and hands the device back to
 * the caller through setResult. The scanEnabled flag lets onScannerCompletion handle one result at
 * a time; pauseScan and startScan switch it together with the scanner view. After a successful
 * pair, the feature type read from the intent decides between returning at once and showing a
 * purchase dialog first. Pair callbacks, VerifyEvent messages received between onStart and onStop,
 * shop fragment results and dialog actions each end either in finishWithResult or in restarting
 * the scan.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.AnalyticsManager;
import events.AuthStatus;
import events.DeviceType;
import events.VerifyEvent;

import com.obtazo.swiftlink.mirror.qrcodeUtil.QRCodeView;
import com.obtazo.swiftlink.mirror.qrcodeUtil.QrCodeProviderFactory;


import helper.ActivityHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.TargetDeviceInfo;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.BuyAdDialogs.BuyDialogBeforeUse;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;
import com.obtazo.swiftlink.mirror.ui.Dialog.PairDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.ReminderDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.TargetDeviceProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanActivityForSmallQRCode extends BaseActivity implements QRCodeView.ScanScannerCompliedListener, View.OnClickListener, TargetDeviceProvider {
    private String scanResult = null;
    private int featureType = 0;
    private FrameLayout scannerContainer;
    private ImageView closeButton;
    private QRCodeView scannerView;
    private Handler handler;
    private AtomicBoolean scanEnabled = new AtomicBoolean(true);
    private TargetDeviceInfo targetDevice;
    private BuyDialogBeforeUse buyDialog;

    private Logger log = Logger.getLogger(ScanActivityForSmallQRCode.class.getSimpleName());

    private TargetInfo parseScanResult() {
        return TargetInfo.fromString(scanResult, this);
    }

    /**
     * Always sets RESULT_OK; the outcome is carried by the KEY_SCAN_RESULT code instead. This
     * class uses four codes: 2 after pair result 3, 3 when the device is accepted, 4 when parsing
     * fails, and 5 for feature 7 without cloud support. The loginRightNow flag is stored under
     * KEY_IS_BUSINESS_USER and is true only on a verify success.
     */
    private void finishWithResult(TargetInfo targetInfo, int result,boolean loginRightNow) {
        Intent intent = new Intent();
        intent.putExtra("result", targetInfo);
        intent.putExtra("KEY_SCAN_RESULT", result);
        intent.putExtra("KEY_IS_BUSINESS_USER", loginRightNow);
        intent.putExtra("KEY_FEATURE_TYPE",featureType);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * onCreate reads KEY_FEATURE_TYPE back and falls back to 1 when it is missing.
     */
    public static Intent createIntent(int feature, Activity activity) {
        Intent intent = new Intent(activity, ScanActivityForSmallQRCode.class);
        intent.putExtra("KEY_FEATURE_TYPE", feature);
        return intent;
    }

    private void bindViews() {
        scannerContainer = findViewById((R.id.scanner_container));
        closeButton = findViewById(R.id.scan_cancel);
        closeButton.setOnClickListener(this);
    }


    /**
     * Requires scannerView to be assigned and scannerContainer to be bound first; initData does
     * both before calling this.
     */
    private void initScannerView( )
    {
        scannerView.setScanScannerCompliedListener(this);
        scannerView.initScanOption();
        scannerContainer.addView(scannerView.getView());
    }

    /**
     * Uses targetDevice, which is assigned in onScannerCompletion.
     */
    private void onShopResult(String requestKey, Bundle result) {
        if (buyDialog != null) {
            buyDialog.dismissAllowingStateLoss();
        }
        finishWithResult(targetDevice.getTargetInfo(), 3,false);
    }

    private void finishWithDevice(TargetDeviceInfo targetDevice) {
        finishWithResult(targetDevice.getTargetInfo(), 3,false);
    }


    /**
     * Clears the flag before pausing the view, so a result delivered in between is dropped by
     * onScannerCompletion.
     */
    private void pauseScan() {
        scanEnabled.set(false);
        scannerView.onPause();
    }

    private void startScan() {
        scanEnabled.set(true);
        scannerView.onResume();
    }

    private void showPairDialog() {
        PairDialog.showPairDialogAndCheck(getSupportFragmentManager(),true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_scan_small;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        log.info("onCreate");
        // An exception from any step is logged, and the rest of the try block is skipped, so
        // fields assigned after the failing step stay unassigned. The fragment result listener
        // below is registered either way.
        try {
            super.initData(savedInstanceState);

            log.info("initPreView");
            bindViews();

            log.info("create ScannerView");
            scannerView = QrCodeProviderFactory.getSupportQrcodeView(this,savedInstanceState,null);

            log.info("initScanOption  ");
            initScannerView();
            handler = new Handler(getMainLooper());
            scanEnabled.set(true);
        } catch (Exception e) {
            log.error("onCreate" + e);
        }
        // Shop page results are delivered to onShopResult only while this activity's lifecycle is
        // active.
        getSupportFragmentManager().setFragmentResultListener("KEY_SHOP_PAGE_RESULT", this, this::onShopResult);
        log.info("onCreate ENG  ");
    }

    @Override
    protected void onPairCancel() {
        super.onPairCancel();
        // Scanning is restarted immediately and again 500 ms later through the main-looper
        // handler. onDestroy clears that delayed call.
        startScan();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 500);
    }

    @Override
    protected void onPairFailed(TargetDeviceInfo device, int pairResult) {
        super.onPairFailed(device, pairResult);
        // Only pair result 3, which the log labels a network error, finishes the activity, with
        // code 2. Other results get only the base class handling.
        if (pairResult == 3) {
            logger.info("Pair_device PAIR_RESULT_NETWORK_ERROR");
            finishWithResult(device.getTargetInfo(), 2,false);
            return;
        }
    }



    @Override
    protected void onPairSuccess(TargetDeviceInfo device) {
        super.onPairSuccess(device);
        // Feature 7 returns code 5 when the device is null or lacks cloud support, and 3
        // otherwise. Feature 8 always returns 3. Any other feature returns 3 at once for VIP or
        // ad-free users, or for feature 1 when no purchase is needed. In every remaining case the
        // buy dialog is shown first.
        if (featureType == 7) {
           if(null == device || !device.isSupportCloud()){
               finishWithResult(device.getTargetInfo(), 5,false);
           }else{
               finishWithResult(device.getTargetInfo(), 3,false);
           }
        } else if (featureType == 8) {
            finishWithResult(device.getTargetInfo(), 3,false);

        } else if (MirrorApplication.getInstance().isVipOrAdFree() || (featureType == 1 && !MirrorApplication.getInstance().needsPurchase())) {
            finishWithResult(device.getTargetInfo(), 3,false);
        } else {
            buyDialog = BuyDialogBeforeUse.newInstance(getSupportFragmentManager(),device.getTargetInfo(), featureType);
            // Confirming in the buy dialog finishes with code 3 for the paired device.
            buyDialog.setActionListener(() -> {
                finishWithDevice(device);
            });

            buyDialog.setDismissListener(new BuyDialogBeforeUse.DismissListener(){

                @Override
                public void onDismiss(DialogInterface dialog) {
                    ReminderDialog.showReminderIfEligible(ScanActivityForSmallQRCode.this, getString(R.string.reminder_title) + "\uD83C\uDF81", R.drawable.buy_gift, featureType,new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ScanActivityForSmallQRCode.this, SurveyActivity.class));
                        }
                    });
                     handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                            scanEnabled.set(true);
                        }
                    }, 500);

                }
            });
        }


    }


    @Override
    public void onScannerCompletion(String text, String codeFormat, Bitmap bitmap) {
        log.info("onScannerCompletion " + scanEnabled);
        // Rejects results that arrive while scanning is paused. pauseScan below then closes the
        // gate before any parsing happens.
        if (!scanEnabled.get())
            return;

        pauseScan();
        if (text != null) {
            // Normalize the scanned text before it is parsed
            String resultText = text.replace("3=-1", "3=0");
            log.info("onScannerCompletion resultText:" + resultText);
            scanResult = resultText;
            if (isRokuUrl(text)) {
                log.info("It is ROKU url");
                // Scanning stays paused after this message dialog; handleDialogAction restarts it
                // only for action ids 1 to 3.
                DialogManager.createMessageDialog(getString(R.string.roku_app_tag),
                        getString(R.string.roku_app_messsage), getSupportFragmentManager());
                return;
            }
            TargetInfo targetInfo = parseScanResult();
            // This is built before the null check, so on a parse failure targetDevice wraps a null
            // TargetInfo.
            targetDevice = new TargetDeviceInfo(targetInfo);
            if (null == targetInfo) {
                AnalyticsManager.getInstance().sendEvent(scanResult,NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                finishWithResult(null, 4,false);
            } else {

                Pair<Boolean, Boolean> pair = MirrorApplication.getInstance().checkPlatformVersion(featureType, targetInfo, this);
                // If first is true, the pair dialog takes over and the pair callbacks decide the
                // outcome. Otherwise, a true second finishes without setting a result. If both are
                // false, scanning stays paused.
                if (pair.first.booleanValue()) {
                    showPairDialog();
                } else if (pair.second.booleanValue()) {
                    finish();
                }
            }
        } else {
            startScan();
        }
        log.info("onScannerCompletion finish");
    }

    public boolean isRokuUrl(String resultText) {
        // Compares the whole text against one fixed URL, ignoring case; a text with any extra
        // prefix or query does not match.
        return "https://www.mirrorapp.example/roku.html".equalsIgnoreCase(resultText);
    }

    @Override
    public TargetDeviceInfo getTargetDevice() {
        return targetDevice;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && data != null) {
            data.getData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_cancel) {
            finish();
        }
        log.info("back finish");
    }


    @Override
    protected void handleDialogAction(Bundle dialogActionResult) {
        super.handleDialogAction(dialogActionResult);
        int actionID = dialogActionResult.getInt("ACTION_TYPE");
        // Any other action id leaves scanning paused.
        if (actionID == 1 || actionID == 2 || actionID == 3) {
            startScan();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // featureType is assigned only after super.onCreate returns, so code running inside that
        // call sees its initial value of 0.
        ActivityHelper.init(this);
        super.onCreate(savedInstanceState);

        featureType = getIntent().getIntExtra("KEY_FEATURE_TYPE", 1);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 500 ms restart runnables so they cannot touch the scanner after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        scannerView.onDestory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so VerifyEvent is delivered only while the activity
        // is started.
        EventBus.getDefault().register(this);
        scannerView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        scannerView.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerifyEvent(VerifyEvent event) {
        if(event.deviceType != DeviceType.Mirroring && event.deviceType != DeviceType.File) return;

        // An event is handled only while this activity is the application's current one.
        Activity activity = MirrorApplication.getInstance().getCurrentActivity();

        if (activity != this) {
            return;
        }


        // Success returns code 3 with loginRightNow set. Every other status, including
        // Too_Much_Device, shows the event's message in a dialog and dismisses the buy dialog.
        if (event.status == AuthStatus.Success) {
            finishWithResult(targetDevice.getTargetInfo(), 3, true);
        } else if (event.status == AuthStatus.Too_Much_Device) {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.analysis_dialog_title), event.message, getSupportFragmentManager());
            if (buyDialog != null) {
                buyDialog.dismissSafely();
            }
        } else {
            DialogManager.createMessageDialog(MirrorApplication.getInstance().getString(R.string.analysis_dialog_title), event.message, getSupportFragmentManager());
            if (buyDialog != null) {
                buyDialog.dismissSafely();
            }
        }
    }

}
