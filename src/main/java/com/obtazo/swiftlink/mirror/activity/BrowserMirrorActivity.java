/*
 * Runs a screen-mirroring session that is viewed in a browser. On the first focus gain, the
 * activity registers as the controller's status listener, sets the application's browser flag and
 * asks the system for screen-capture permission. onActivityResult then either passes the display
 * metrics to the controller and starts the browser mirror, or shows a permission dialog. Status
 * callbacks fill the address view with the reported address or a local fallback on port 8000, and
 * a Timer drives an elapsed-time label through a main-looper Handler. Stop paths set the static
 * stopRequested flag before finish(), and onDestroy uses that flag to choose a full teardown or a
 * listener-only cleanup.
 */
package com.obtazo.swiftlink.mirror.activity;

import app.mirror.MirrorQuality;
import app.mirror.MirrorStatus;
import app.mirror.PeerType;
import app.util.EncodeUtil;
import app.util.NetworkMonitor;
import app.util.ToastHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.BrowserMirrorCore;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.ui.BrowserScreenTipsDialog;
import com.obtazo.swiftlink.mirror.ui.ClickableLinkSpan;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class BrowserMirrorActivity extends BaseToolbarActivity implements BrowserMirrorCore.MirrorStatusListener, NetworkMonitor.ConnectivityListener, NetworkMonitor.ApStateListener {

    private Logger classLogger = Logger.getLogger("BrowserMirrorActivity");
    private MirrorController mirrorManager = MirrorController.getInstance();
    private ViewGroup container;
    private TextView timeView;
    /**
     * Time in ms of the last back press that showed the exit toast. A second press within 2000 ms
     * of it stops mirroring.
     */
    private long lastBackPressTime = 0;
    private TextView addressView;
    private ImageButton helpButton;
    /**
     * Set only when the connected layout is built. Until then, the stop button and the address
     * handling in onMirrorStatusChanged do nothing, because addressView would be null.
     */
    private boolean created = false;
    private Boolean started = false;
    /**
     * Text from EncodeUtil.getLocationText. An empty value or the default SSID string selects the
     * unconnected layout, and the value "HotSpots" enables the local-address fallback.
     */
    private String connectionMode = "";
    /**
     * Read when the activity is built. The back key refreshes it from the application flag, so it
     * follows what onWindowFocusChanged sets later.
     */
    private boolean mirrorActive = MirrorApplication.getInstance().isMirrorBrowser();
    /**
     * Non-null while the ticker is scheduled. startTimer returns early when it is set, so each
     * instance schedules at most one task.
     */
    private TimerTask timerTask;
    Timer timer = new Timer();
    /**
     * Both counters are written on the Timer thread and read by the main-thread handler. minutes
     * is a running total, so hours are derived as minutes / 60.
     */
    int seconds = 0;
    int minutes = 0;
    /**
     * Static, so it outlives the instance. It is set only after a successful capture result, gates
     * the timer start in onWindowFocusChanged, and is reset only by the full teardown in
     * onDestroy.
     */
    public static Boolean permissionGranted = false;
    /**
     * Static flag read by onDestroy to pick the full teardown. It is set by the stop button, by
     * both back paths and by the live-data observer when the value is false, and it is cleared by
     * the teardown and by the help dialog's finish.
     */
    public static boolean stopRequested = false;
    /**
     * Keeps a second permission dialog from being stacked on this instance. handleDialogAction
     * clears it.
     */
    boolean permissionDialogShown = false;

    /**
     * Returns the last site-local address found across all interfaces, or "" if there is none or
     * the interfaces can't be read.
     */
    private String getLocalIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface
                        .getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    // Later matches overwrite earlier ones, so the address enumerated last wins.
                    if (inetAddress.isSiteLocalAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            ip = "";
        }
        return ip;
    }

    private void startTimer() {
        // Bound to the main looper because the TimerTask runs on the Timer's own thread. Posting
        // messages with what == 1 moves the label update onto the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Past 59999 minutes (999 h 59 min), the label is capped at "999:59:59+"
                    // instead of growing a fourth hour digit.
                    if (minutes > 59999) {
                        timeView.setText("999:59:59+");
                    } else {
                        // Example: minutes = 125 and seconds = 7 give 125 / 60 = 2 and 125 % 60 =
                        // 5, which displays "02:05:07".
                        timeView.setText(String.format("%02d:%02d:%02d", minutes / 60, minutes % 60, seconds));

                    }
                }
            }
        };
        // The check comes after the handler is built, so a repeated call discards that new handler
        // and leaves the running task alone.
        if (timerTask != null) {
            return;
        }
        timeView.setText("00:00:00");
        timerTask = new TimerTask() {
            @Override
            public void run() {

                seconds = seconds + 1;
                // Rolling over at 60 keeps seconds in 0–59. For example, 59 + 1 = 60 becomes
                // seconds 0 and adds one minute.
                if (seconds >= 60) {
                    minutes = minutes + 1;
                    seconds = seconds % 60;
                }
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // The first run has zero delay and increments before posting, so the label moves from the
        // "00:00:00" reset to "00:00:01" almost at once.
        timer.schedule(timerTask, 0, 1000); // 每隔1000 ms执行一次
    }

    private void showPermissionHelpDialog() {
        // The static flag on the dialog class blocks a second help dialog from any caller,
        // including the help buttons and the first-use check. Only the finish listener clears it.
        if (!BrowserScreenTipsDialog.isShowingFlag) {
            BrowserScreenTipsDialog.isShowingFlag = true;
            BrowserScreenTipsDialog permissionTipsDialog = new BrowserScreenTipsDialog(BrowserMirrorActivity.this, 3);
            permissionTipsDialog.setFinishListener(new BrowserScreenTipsDialog.OnFinishListener() {
                @Override
                public void onFinish() {
                    // Finishing the dialog clears the flag, opens HelpActivity with the same
                    // argument 3, and resets stopRequested.
                    BrowserScreenTipsDialog.isShowingFlag = false;
                    startActivity(HelpActivity.createIntent(BrowserMirrorActivity.this, 3));
                    stopRequested = false;
                }
            });

            ClickableLinkSpan clickableLinkSpan = new ClickableLinkSpan(new ClickableLinkSpan.OnLinkClickListener() {
                @Override
                public void onLinkClick() {
                }
            });
            permissionTipsDialog.setLinkSpan(clickableLinkSpan);
            permissionTipsDialog.show();

        }
    }

    private void setupBackHandler() {
        setTitle(R.string.text_connected_to_browser);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        // Toolbar navigation follows the same double-press rule as the hardware back key in
        // onKeyDown.
        setBackAction(new NavigationCallback() {
            @Override
            public void onTriggered() {
                // Example: a press at t = 10000 shows the toast. A press at 11500 (1500 ms later)
                // stops, while a press at 12100 (2100 ms later) only shows the toast again and
                // restarts the window.
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.text_exit_browsers), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    classLogger.debug("Stop mirror by user");
                    // The controller is stopped first. stopRequested makes onDestroy do the full
                    // teardown, and clearing the application flag lets the next launch ask for
                    // permission again.
                    mirrorManager.stopMirroring();
                    stopRequested = true;
                    MirrorApplication.getInstance().setMirrorBrowser(false);
                    finish();
                }

            }
        });
    }

    @Override
    protected void handleDialogAction(Bundle bundle) {
        super.handleDialogAction(bundle);
        // The bundle carries the dialog's action type and tag. Bundles without a tag are ignored.
        int requestType = bundle.getInt("ACTION_TYPE");
        String tag = bundle.getString("DIALOG_TAG");
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        // Action type 2 on the permission dialog closes the activity. stopRequested is not set
        // here, so onDestroy takes the listener-only branch.
        if (requestType == 2 && "DIALOG_MIRROR_PERMISSION".equals(tag)) {
            permissionDialogShown = false;
            MirrorApplication.getInstance().setMirrorBrowser(false);
            finish();
        }
    }

    public void showPermissionDialog() {
        // The DialogManager call runs once per instance until handleDialogAction clears the guard.
        if (!permissionDialogShown) {
            permissionDialogShown = true;
            DialogManager.createMirrorPermissionDialog(getString(R.string.text_browser_mirror_permission_title), getString(R.string.text_browser_mirror_permission_content), getSupportFragmentManager());
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Removed again in onDestroy.
        NetworkMonitor.getInstance().addConnectivityListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);
        // The connection text chosen here decides the layout, and onMirrorStatusChanged later
        // compares it again when picking the address.
        connectionMode = EncodeUtil.getLocationText(this);
        classLogger.info(connectionMode);
        setupBackHandler();
        classLogger.info(getLocalIpAddress());
        // The unconnected layout only wires its help button. timeView, addressView and created
        // stay unset, so the timer and the address updates are skipped.
        if (TextUtils.isEmpty(connectionMode) || connectionMode.equals(BrowserMirrorActivity.this.getString(R.string.ssid_default_str))) {
            setContentLayout(R.layout.activity_browser_mirror_unconnect);
            helpButton = (ImageButton) findViewById(R.id.mirror_help_button);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPermissionHelpDialog();
                }
            });

        } else {
            setContentLayout(R.layout.activity_browser_mirror_research);
            timeView = (TextView) findViewById(R.id.timer_text_view);
            addressView = (TextView) findViewById(R.id.address_text_view);
            final Button stopBrowserButton = (Button) findViewById(R.id.btn_stop_browser_mirror);
            helpButton = (ImageButton) findViewById(R.id.mirror_help_button);
            classLogger.error("onWindowFocusChanged ");
            // Marks the connected layout as built. This enables the stop button's body and the
            // address handling in onMirrorStatusChanged.
            created = true;

            stopBrowserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (created) {
                        classLogger.debug("Stop browser mirror by user");
                        classLogger.error("is start Mirror : " + mirrorManager.isStarted());
                        mirrorManager.stopMirroring();
                        // Stopping sets stopRequested before finish(), so onDestroy releases the
                        // controller, the timer and the static flags.
                        stopRequested = true;
                        MirrorApplication.getInstance().setMirrorBrowser(false);
                        finish();
                    }
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPermissionHelpDialog();
                }
            });
        }

        // The first-use flag is cleared right after showing the help, so it opens automatically
        // only on first use.
        if (MirrorApplication.getInstance().isFirstUseBrowser()) {
            showPermissionHelpDialog();
            MirrorApplication.getInstance().setFirstUseBrowser(false);
        }

        // Looked up after either layout has been set, so it refers to whichever layout is active.
        container = (ViewGroup) findViewById(R.id.container);
    }

    @Override
    public void onApChanged(boolean isActive, String ssid, String bssid) {

    }

    @Override
    public void onClientListChanged(List clients) {

    }

    @Override
    public void onMirrorStatusChanged(final boolean isStarted, final MirrorStatus error, final String address) {
        classLogger.info("onBrowserMirrorStatusChanged : isRunning : " + isStarted + " , MirrorError : " + error + "  ,address : " + address
                + " ,isCreate : " + created);
        getResources().getResourceEntryName(R.string.step_browser5);
        // The callback can come from the controller off the UI thread. All view work and the
        // observer registration are therefore posted to the main thread.
        runOnUiThread(new Runnable() {
            private void handleStateChange(Boolean started) {
                if (!started) stopRequested = true;
            }
            @Override
            public void run() {
               classLogger.info("onBrowserMirrorStatusChanged.getMirrorError:--" + mirrorManager.getMirrorStatus());
                // The observer is tied to this activity's lifecycle. Whenever the live value is
                // false, handleStateChange sets stopRequested so onDestroy runs the full teardown.
                MirrorController.getInstance().getLiveData().observe(BrowserMirrorActivity.this, started -> {
                    handleStateChange(started);
                });
                if (created) {
                    // A non-empty reported address is shown and stored unless the connection text
                    // equals the string resource with id 2131887146.
                    if (!TextUtils.isEmpty(address) && !connectionMode.equals(BrowserMirrorActivity.this.getString(2131887146))) {
                        try {
                            addressView.setText(address);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MirrorApplication.getInstance().setBrowserMirrorAddress(address);
                        MirrorApplication.getInstance().setFreeTimesGoneBrowser();
                    } else if (address == null && connectionMode.equals("HotSpots") || connectionMode.equals(BrowserMirrorActivity.this.getString(2131887146))) {
                        addressView.setText("http://" + getLocalIpAddress() + ":8000");
                        MirrorApplication.getInstance().setBrowserMirrorAddress("http://" + getLocalIpAddress() + ":8000");
                        MirrorApplication.getInstance().setFreeTimesGoneBrowser();
                    } else {
                        addressView.setText(R.string.msg_failed_get_server);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectivityChanged(boolean isConnected, int type, String desc, String ssid) {

    }

    @Override
    public void onMirrorStateChanged(MirrorQuality quality) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 110 matches the capture request made in onWindowFocusChanged.
        if (requestCode == 110) {
            MirrorController controller = MirrorController.getInstance();
            logger.info("get mirror permission successfully");
            // The controller receives the raw result for every outcome before the success check.
            controller.onActivityResult(resultCode, data, PeerType.Browser);
            if (resultCode == Activity.RESULT_OK && data != null) {
                logger.info("get mirror permission successfully");
                permissionGranted = true;
                // getRealMetrics gives the full physical screen size. It is handed to the
                // controller before startBrowserMirror.
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                display.getRealMetrics(displayMetrics);
                controller.setDisplayMetrics(displayMetrics);
                controller.startBrowserMirror();
            } else {
                logger.info("get mirror permission failed:" + resultCode);
                logger.info("get mirror permission failed:" + data);
                // Setting the live value to false notifies any observer added in
                // onMirrorStatusChanged before the permission dialog appears.
                controller.setLiveValue(false);
                showPermissionDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs only if a stop path set stopRequested. Otherwise only the listeners and
        // the timer are released, and the static permission flag outlives this instance.
        if (stopRequested) {
            classLogger.info("onDestroy");
            mirrorManager.setLiveValue(true);
            mirrorManager.stopMirroring();
            NetworkMonitor.getInstance().removeConnectivityListener(this);
            NetworkMonitor.getInstance().removeApListener(this);
            mirrorManager.removeStatusListener(this);
            MirrorApplication.getInstance().setMirrorBrowser(false);
            // Resetting the static grant makes a new instance wait for a fresh capture result
            // before its timer can start.
            permissionGranted = false;
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer.purge(); // 如果定时器下还有其他任务
                timer = null;
            }
            // Cleared so the next instance does not inherit the stop request.
            stopRequested = false;
        } else {
            NetworkMonitor.getInstance().removeConnectivityListener(this);
            NetworkMonitor.getInstance().removeApListener(this);
            mirrorManager.removeStatusListener(this);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Re-read from the application on every press, because onWindowFocusChanged sets the
            // flag after this field was first read.
            mirrorActive = MirrorApplication.getInstance().isMirrorBrowser();
            if (mirrorActive) {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(getApplicationContext(), getString(R.string.text_exit_browsers), Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    classLogger.debug("Stop mirror by user");
                    mirrorManager.stopMirroring();
                    stopRequested = true;
                    MirrorApplication.getInstance().setMirrorBrowser(false);
                    finish();
                }
            } else {
                // When no mirror is active, one press closes the activity. It still sets
                // stopRequested, so onDestroy does the full teardown.
                stopRequested = true;
                finish();
            }
            // The back key is consumed in both branches, so the default back handling never runs
            // for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        classLogger.info("onWindowFocusChanged");
        classLogger.info("mMirrorManager.getMirrorError:--" + mirrorManager.getMirrorStatus());
        // Setting the application flag before the request means later focus changes skip it, so
        // permission is asked once per session. If the capture intent cannot be started, the
        // controller gets RESULT_CANCELED and the activity closes.
        if (!MirrorApplication.getInstance().isMirrorBrowser() && hasFocus) {
            classLogger.info("registerBrowserMirrorListener");
            // This registration is undone in both branches of onDestroy.
            mirrorManager.addStatusListener(this);
            mirrorManager.setMirrorSource("browser");
            MirrorApplication.getInstance().setMirrorBrowser(true);
            classLogger.info(permissionGranted + "state");
            try {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                logger.info("start activity for screen mirror permission.");
                // The result comes back to onActivityResult with request code 110.
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 110);
            } catch (Exception e) {
                MirrorController.getInstance().onActivityResult(Activity.RESULT_CANCELED, null, PeerType.Browser);
                MirrorApplication.getInstance().setMirrorBrowser(false);
                logger.info("onCreate：" + e.getMessage());
                ToastHelper.getInstance().showLongResId(R.string.text_mirror_error_msg_unsupported_mobile);
                finish();
            }
        }

        // Only the connected layout has a time view. permissionGranted is set only in
        // onActivityResult, so the timer starts on a focus gain after the grant, and the null
        // check on timerTask prevents a restart.
        if (timeView != null) {
            try {
                if (hasFocus && permissionGranted) {
                    if (timerTask == null) startTimer();
                }
            } catch (Exception e) {
                e.printStackTrace();
                classLogger.error("Failed to initialize timer");
            }
        } else {
            classLogger.error("timeTextView is null, timer cannot be initialized");
        }
    }

}
