/*
 * Mirrors the phone screen to a browser over a local VPN, with a setup prompt instead when the
 * hotspot is off. With the hotspot off, initData shows a prompt layout whose only action is the
 * start dialog, then returns. With the hotspot on, it wires the mirror and stop buttons and asks
 * for screen-capture permission. On a granted result, onActivityResult hands display metrics to
 * the shared MirrorController and starts mirroring on a worker thread, which also requests VPN
 * consent. Once the VPN connects, onMirrorStatusChanged shows the virtual address as a URL. Exit
 * needs a second back press within 2000 ms, and onDestroy tears down the mirror, listeners and
 * VPN.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.util.ToastHelper;
import app.util.NetworkMonitor;

import app.mirror.MirrorStatus;
import app.mirror.MirrorQuality;
import app.mirror.PeerType;

import app.popup.LayoutPopup;

import vpn.VpnController;
import com.obtazo.swiftlink.mirror.vpn.LocalVpnConnector;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.BrowserMirrorCore;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.ui.ClickableLinkSpan;
import com.obtazo.swiftlink.mirror.ui.MirrorScreenTipsDialog;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.VpnService;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;

import java.util.List;

import org.apache.log4j.Logger;

public class TeslaMirrorActivity extends BaseToolbarActivity implements BrowserMirrorCore.MirrorStatusListener, app.util.NetworkMonitor.ConnectivityListener, app.util.NetworkMonitor.ApStateListener {
    /**
     * Request code for VPN consent. requestVpnPermission also passes it straight to
     * onActivityResult when consent already exists.
     */
    private static final int VPN_REQUEST_CODE = 15;
    /**
     * Request code that onActivityResult matches for the screen-capture consent result.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 110;

    private VpnController vpnController;

    private ImageButton mirrorButton;
    private LayoutPopup startDialog;
    private final Logger logger = Logger.getLogger("TeslaMirrorActivity");

    /**
     * Set true only in the hotspot branch of initData; onMirrorStatusChanged updates the status
     * text only while it is true.
     */
    private boolean mirroring = false;
    /**
     * True only when the hotspot was active during initData, the only case where statusText
     * exists. It gates both status-text updates and status-listener registration.
     */
    private boolean networkAvailable = false;
    private TextView statusText;
    private MirrorController mirrorController = MirrorController.getInstance();
    /**
     * Shared by the toolbar back action and the hardware back key, so a press of one followed by
     * the other within 2000 ms counts as the confirming second press.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        logger.debug("init view tesla");

        // Both listeners registered here are removed again in onDestroy.
        NetworkMonitor.getInstance().addConnectivityListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);
        initToolbar();
        vpnController = new LocalVpnConnector(MirrorApplication.getInstance().getApplicationContext());
        // Without an active hotspot the early return below skips the stop button, the status text
        // and the screen-capture request entirely.
        if (!NetworkMonitor.getInstance().isHotspotActive()) {
            setContentLayout(R.layout.tesla_mirror_prompt_layout);
            mirrorButton = (ImageButton) findViewById(R.id.mirrorButton);
            // 设置镜像按钮点击监听器
            mirrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showStartDialog();

                }
            });

            networkAvailable = false;
            return;

        }

        else {

            setContentLayout(R.layout.activity_tesla_mirror);
            networkAvailable = true;
            statusText = (TextView) findViewById(R.id.tv_shareUrl);
            mirrorButton = (ImageButton) findViewById(R.id.mirrorButton);
            // 设置镜像按钮点击监听器
            mirrorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showStartDialog();

                }
            });
            // 设置停止按钮点击监听器

            Button button = (Button) this.findViewById(R.id.stop);
            // Stops mirroring and the VPN before finishing. onDestroy then runs the same teardown
            // a second time.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.debug("Stop browser mirror by user");

                    logger.error("is start Mirror : " + mirrorController.isStarted());
                    mirrorController.stopMirroring();
                    stopVpn();

                    TeslaMirrorActivity.this.finish();
                }
            });


            mirroring = true;
            // The first-use dialog appears once; the flag is cleared right after showing it, so
            // later launches skip it.
            if (MirrorApplication.getInstance().isFirstUseTesla()) {
                showStartDialog();
                MirrorApplication.getInstance().setFirstUseTesla(false);
            }





        }



        // The result arrives in onActivityResult under REQUEST_CODE_SCREEN_CAPTURE. If creating or
        // starting the intent throws, the controller is given result code 0 (RESULT_CANCELED) with
        // null data, a toast explains it, and the screen closes.
        try {
            MediaProjectionManager projectionManager =
                    (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

            log.info("start activity for screen mirror permission.");
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
        } catch (Exception e) {
            MirrorController.getInstance().onActivityResult(0, null, PeerType.Browser);
            log.info("onCreate：" + e.getMessage());
            ToastHelper.getInstance().showLongResId(R.string.mirror_screen_text_unsupport);
            finish();
        }


    }


    private void showStartDialog() {
        // The static MirrorScreenTipsDialog.isShowingFlag keeps a second dialog from opening.
        // Finishing the dialog or clicking its link clears the flag.
        if (!MirrorScreenTipsDialog.isShowingFlag) {
            MirrorScreenTipsDialog.isShowingFlag=true;
            startDialog = new LayoutPopup(TeslaMirrorActivity.this, 3);
            startDialog.setFinishListener(new MirrorScreenTipsDialog.OnFinishListener() {
                @Override
                public void onFinish() {
                    MirrorScreenTipsDialog.isShowingFlag = false;
                }
            });
            startDialog.setLinkSpan(new ClickableLinkSpan(new ClickableLinkSpan.OnLinkClickListener() {
                @Override
                public void onLinkClick() {
                    MirrorScreenTipsDialog.isShowingFlag = false;
                }
            }));


            startDialog.show();
        }
    }


    /**
     * 初始化Toolbar
     */
    private void initToolbar() {
        // 初始化Toolbar
        setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setBackAction(new NavigationCallback() {
            @Override
            public void onTriggered() {
                // Example: a press at t=10000 ms shows the toast and stores 10000. A press at
                // 11500 (difference 1500, not over 2000) stops mirroring and finishes. A press at
                // 12500 instead shows the toast again.
                if(System.currentTimeMillis() - lastBackPressTime > 2000){
                    Toast.makeText(getApplicationContext(),getString(R.string.mirror_screen_two_press_to_back),Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                }else {
                    logger.debug("Stop mirror by user");
                    mirrorController.stopMirroring();
                    finish();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK connects the VPN; a refusal leaves it unconnected without any message.
        if (requestCode == VPN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                vpnController.connect();
                logger.info("vpn server has started");
            }
        }
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            MirrorController mirrorController = MirrorController.getInstance();

            log.info("get mirror permission successfully");
            // The controller receives every result, including denials, before the outcome is
            // checked.
            mirrorController.onActivityResult(resultCode, data, PeerType.Browser);
            // Both a RESULT_OK code and non-null data are needed to start. getRealMetrics gives
            // the full display size, system bars included.
            if (resultCode == RESULT_OK && data != null) {
                log.info("get mirror permission successfully");
                BrowserMirrorActivity.permissionGranted = Boolean.TRUE;

                //send info to mirror
                Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                defaultDisplay.getRealMetrics(displayMetrics);

                mirrorController.setDisplayMetrics(displayMetrics);
                startMirroring();
            } else {
                log.info("get mirror permission failed:" + resultCode);
                log.info("get mirror permission failed:" + data);
                // A refused or empty result marks the controller not live and tells the user
                // mirroring stopped.
                mirrorController.setLiveValue(false);
                ToastHelper.getInstance().showLongResId(R.string.screen_mirror_stop);
            }
        }
    }



    /**
     * 停止 VPN 服务
     */
    private void stopVpn() {

        vpnController.disconnect();
        logger.info("stopVpn has been executed");

    }

    @Override
    protected void onDestroy() {
        // Any exception during teardown is logged, and super.onDestroy still runs afterwards.
        try {


            mirrorController.setLiveValue(true);
            mirrorController.stopMirroring();


            NetworkMonitor.getInstance().removeConnectivityListener(this);
            NetworkMonitor.getInstance().removeApListener(this);

            mirrorController.removeStatusListener(this);
            stopVpn();
            if (startDialog != null && startDialog.isShowing())
                startDialog.dismiss();
            // Clearing this flag lets startMirroring run again in the next session, since the
            // worker thread checks it.
            MirrorApplication.getInstance().setMirrorTesla(false);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("onDestroy:" + e.toString());
        }


        super.onDestroy();
    }

    private void startMirroring() {

        // The isMirrorTesla flag allows one start per session until onDestroy clears it. The VPN
        // consent request is therefore issued from this worker thread.
        Thread startVPN = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!MirrorApplication.getInstance().isMirrorTesla()) {
                    requestVpnPermission();
                    logger.error("onWindowFocusChanged ");
                    mirrorController.startBrowserMirror();
                    mirrorController.setMirrorSource("tesla");
                    MirrorApplication.getInstance().setMirrorTesla(true);
                }
            }
        });
        startVPN.start();


    }

    @Override
    public void onMirrorStatusChanged(boolean available, MirrorStatus status, String registrationUrl) {

        if (networkAvailable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mirroring) {
                        if (vpnController.getVirtualAddress() != null) {
                            statusText.setText("http://" + vpnController.getVirtualAddress() + ":8000");
                            MirrorApplication.getInstance().setFreeTimesGoneTesla();
                        } else {
                            statusText.setText(R.string.drafts_no_content);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMirrorStateChanged(MirrorQuality state) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        try {
            // Registers for status updates only before mirroring has started and only in the
            // hotspot layout. Each focus gain in that state calls addStatusListener again.
            if (!MirrorApplication.getInstance().isMirrorTesla() && hasFocus && networkAvailable) {

                mirrorController.addStatusListener(this);

            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("onWindowFocusChanged Exception:" + e.toString());
        }


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Same double-press rule as the toolbar action, with a centred toast. Returning true
        // consumes the key, so a single press never closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(System.currentTimeMillis() - lastBackPressTime > 2000){
                Toast toast = Toast.makeText(getApplicationContext(),getString(R.string.mirror_screen_two_press_to_back),Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                lastBackPressTime = System.currentTimeMillis();
            }else {
                logger.debug("Stop mirror by user");
                mirrorController.stopMirroring();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void requestVpnPermission() {

        // VpnService.prepare returns null when consent was already given. In that case the VPN
        // result path is invoked directly with RESULT_OK so the VPN still connects.
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            startActivityForResult(vpnIntent, VPN_REQUEST_CODE);

        } else {
            logger.error("vpnIntentprepared");

            onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
        }
    }


    @Override
    public void onConnectivityChanged(boolean isAvailable, int type, String typeName, String extra) {

    }

    @Override
    public void onClientListChanged(List clientList) {

    }

    @Override
    public void onApChanged(boolean hotspotActive, String ssid, String extra) {
    }

}
