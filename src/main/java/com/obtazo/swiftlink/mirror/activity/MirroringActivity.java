/*
 * Runs the phone side of a screen-mirroring session. It asks for screen-capture permission through
 * an activity-result launcher, hands the result to MirrorController, and shows a "connecting" or
 * "connected" layout according to the controller's state callbacks. It also manages the audio and
 * sound switches, the floating-window service behind the overlay checkbox, and the running-time
 * counter. Several fields are static, so they survive re-inflation on rotation and are shared
 * across instances: connected, audioEnabled, webVideoShown and the two static views.
 * initLayoutViews must assign the views before initViews attaches listeners to them. The session
 * ends through the stop button, a double back press, a dialog action, an ads message or a TryAgain
 * or NeedConnect status.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.service.model.NeroMessage;
import analytics.Analytics;
import analytics.AnalyticsManager;
import app.util.ToastHelper;
import app.util.UiUtil;
import app.util.NetworkMonitor;
import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.AppUtil;

import app.mirror.MirrorStatus;
import app.mirror.MirrorQuality;
import app.mirror.MirrorState;
import app.mirror.PeerType;

import app.filetransfer.NetRequestUtil;
import app.filetransfer.NetErrorType;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.popup.DialogController;
import com.obtazo.swiftlink.mirror.tv.ui.RoundedRectanglePopWindow;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.core.MirrorController;
import com.obtazo.swiftlink.mirror.core.MirrorService;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.floatview.FloatWindowServices;
import com.obtazo.swiftlink.mirror.ui.Dialog.OverlayPermissionDialog;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MirroringActivity extends BaseToolbarActivity implements MirrorService.MirrorServiceListener, app.util.NetworkMonitor.ConnectivityListener, app.util.NetworkMonitor.ApStateListener, MirrorController.ConnectStateListener {

    /**
     * activityLog and mirrorLog are both obtained under the same logger name, so their output goes
     * to the same log4j category.
     */
    private Logger activityLog = Logger.getLogger("MirroringActivity");

    /**
     * Static fields shared by all instances of this activity. webVideoView and audioSwitch point
     * at the views of the most recently inflated layout until its activity is destroyed, and they
     * must be set by initLayoutViews before any code touches them.
     */
    private static boolean webVideoShown;
    private static ImageView webVideoView;
    /**
     * Only onRestart reads this flag; when it is true, the floating-window connection is unbound
     * there and the flag is cleared.
     */
    private boolean serviceBound = false;
    /**
     * Set true in onSaveInstanceState and false in onRestoreInstanceState; it is public and
     * static, so other code can tell whether the last instance saved its state.
     */
    public static boolean stateSaved;

    /**
     * Time of the back press that showed the exit toast; a second press within 2000 ms of it stops
     * mirroring.
     */
    private long lastBackPressTime = 0;

    private Button stopButton;
    private FrameLayout popupAnchor;
    private CheckBox overlayCheckBox;
    private TextView overlayLabel;

    protected long mirrorStartTime = 0;
    /**
     * Starts true and is set true again by startMirror; onMirrorStatusChanged clears it after
     * every callback. While it is true, a Stopped state with any status other than NoPermission is
     * ignored, so the first stop report of a new attempt does not close the screen.
     */
    private boolean connecting = true;
    private MirrorStatus connectError = MirrorStatus.Unknown;

    /**
     * Created in setupPrimary; resetAudioToDisable and the rotation window in
     * onConfigurationChanged post their delayed work to it.
     */
    private Handler mainHandler;

    protected Logger mirrorLog = Logger.getLogger("MirroringActivity");

    /**
     * Set when the overlay dialog cannot be shown because fragment state is already saved;
     * onResume clears it and shows the dialog.
     */
    boolean overlayDialogPending = false;

    private static MirrorQuality quality = MirrorQuality.High;

    Timer durationTimer = new Timer();

    /**
     * Set through setPendingAudioStart; onResume runs resumeAfterOverlay once and then clears it.
     */
    private boolean pendingAudioStart = false; // 标志变量

    /**
     * Set once the overlay settings page has opened; the next onResume clears it and checks the
     * overlay box if the permission is now granted and the floating-view preference is on.
     */
    private boolean pendingOverlayCheck = false;

    /**
     * Raw text of the last scanned QR code; handleConnectionResult and onActivityResult send it
     * with the scan-failure analytics event.
     */
    private String scanResult = "";

    /**
     * Remembers that the audio tip was set visible, so that initLayoutViews can show it again
     * after re-inflating the layout.
     */
    private boolean audioTipShown = false;

    /**
     * Built as a cause followed by "-" and the current millisecond time just before finish;
     * onDestroy puts it inside the reason it passes to stopMirrorService.
     */
    private String stopReason = "";

    /**
     * Tag of the microphone tip dialog; handleDialogAction matches it to turn the sound switch on.
     */
    private String micTipTag = "microphone_tips";

    /**
     * When false, the sound switch listener undoes any change to checked and shows the microphone
     * tip instead. syncSoundSwitch and handleDialogAction set it around their own setChecked calls
     * so that those changes are accepted.
     */
    private AtomicBoolean switchUpdating = new AtomicBoolean(false);

    /**
     * Last state the overlay checkbox reported; onConfigurationChanged puts it back on the newly
     * inflated checkbox.
     */
    private boolean overlayChecked = false;

    private androidx.constraintlayout.widget.ConstraintSet constraintSet;

    private TextView durationText, xiaomiTipText, audioTipText, statusText;

    private ViewGroup connectingLayout, connectedLayout, updateLayout;

    private TextView deviceNameText;

    private static SwitchCompat audioSwitch;

    private SwitchCompat soundSwitch;

    private Date startTime;

    /**
     * Read by initLayoutViews to choose which layout to show after re-inflation;
     * updateConnectedState sets it and onDestroy clears it.
     */
    private static boolean connected = false;

    private DialogFragment overlayDialog;

    /**
     * Holds at most one permission dialog; onPermissionsChecked dismisses the old one before it
     * creates a new one.
     */
    private DialogController dialogController;

    /**
     * The launcher is registered in a field initializer, so registration happens before the
     * activity is created, as the Activity Result API requires. Every capture result arrives in
     * onMirrorPermissionResult.
     */
    private ActivityResultLauncher<Intent> captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> this.onMirrorPermissionResult(result));

    /**
     * Static and true by default, so a new instance starts with the audio choice of the previous
     * one. updateConnectedState and initLayoutViews apply it to the switch and the controller.
     */
    public static boolean audioEnabled = true;

    /**
     * The work is posted to the main looper, so this can be called from any thread. If no view
     * exists yet, only the flag is recorded and onResume applies it later.
     */
    public static void showWebVideoView() {
        webVideoShown = true;
        android.os.Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (webVideoView != null) webVideoView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The timer thread increments these counters and the main-thread handler formats them; minutes
     * holds total minutes and the hours are derived by dividing by 60, so minutes 125 with seconds
     * 7 shows as 02:05:07.
     */
    int seconds = 0;
    int minutes = 0;

    /**
     * Unbinds only when the float service appears among the running services; unbindService throws
     * IllegalArgumentException for a connection that was never bound, and that exception is logged
     * rather than propagated.
     */
    private void unbindFloatService() {
        if (isServiceRunning(MirroringActivity.this, FloatWindowServices.class)) {
            try {
                unbindService(floatServiceConnection);
            } catch (Exception ex) {
                activityLog.info("unbindService(mVideoServiceConnection) error , ex:" + ex.toString());
            }
        }
    }

    /**
     * For true, fills the status text with the target's name, checks a TV target for an update,
     * and after 500 ms applies the audio choice. For false, it only records the state in the
     * static flag.
     */
    private void updateConnectedState(boolean state) {
        if (state) {
            TargetInfo targetInfo = MirrorController.getInstance().getTargetInfo();
            if (targetInfo != null) {
                // The "device_name" placeholder in the string is replaced with the target's name,
                // and highlightBrackets colors the bracketed part.
                String connectedMessage = getString(2131886395).replace("device_name", targetInfo.getName());
                UiUtil.highlightBrackets(statusText, connectedMessage, this.getResources().getColor(R.color.accent_highlight));
                // Only a TV target triggers the version request; other client types skip straight
                // to the delayed audio step.
                if (targetInfo.getClientType().equals(ScreenMirrorProto.ClientType.TV)) {

                    final String url_tv = "https://www.vendor.example/api/release/android-tv/config";

                    // The view changes are posted with runOnUiThread so that they run on the main
                    // thread whichever thread delivers the response; responses with any error
                    // other than Ok are ignored.
                    NetRequestUtil.requestGetAsync(url_tv, null, 1, false, false, result -> {
                        if (result.netError == NetErrorType.Ok) {
                            try {

                                String json = result.serverResponse.rawResponse;

                                activityLog.info("The json from website : " + json);

                                JSONObject jsonObject = new JSONObject(json);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A positive compareVersion result for the target's
                                            // version against the JSON "version" field builds the
                                            // update message and, in portrait only, shows the
                                            // update layout; any other result hides it. A missing
                                            // "version" key throws JSONException, which is logged.
                                            if (AppUtil.compareVersion(targetInfo.getVersion(), jsonObject.getString("version")) > 0) {
                                                final int max_length_name = 20;
                                                // The name is cut to 20 characters plus "...", so a
                                                // 25-character name is shown as its first 20
                                                // characters followed by the dots.
                                                String deviceNameStr = truncateName(targetInfo.getName(), max_length_name);
                                                String versionReadyStr = getString(2131887151).replace("device_name", deviceNameStr);
                                                String newVersionStr = versionReadyStr + getString(2131887152);
                                                UiUtil.highlightBrackets(deviceNameText, newVersionStr, getColor(R.color.accent_highlight));
                                                // 判断是否横屏，如果是竖屏，则显示升级的UI
                                                if (UiUtil.isLandscape(MirroringActivity.this)) {
                                                    return;
                                                } else {
                                                    updateLayout.setVisibility(View.VISIBLE);
                                                }
                                            } else {
                                                updateLayout.setVisibility(View.GONE);
                                            }
                                        } catch (JSONException e) {
                                            activityLog.error("mirroring compare tv version:", e);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Log.e("executeGetRequestAsync : ", e.toString());
                            }
                        }
                    });

                }

                // The audio step is posted on webVideoView, which initLayoutViews assigns before
                // calling this method. If audio is wanted but RECORD_AUDIO is missing, the static
                // flag and the switch are turned off; either way the controller gets the final
                // flag.
                webVideoView.postDelayed(new Runnable() {
                    public void run() {
                        boolean hasPermission = PermissionUtil.hasPermission(MirroringActivity.this, Manifest.permission.RECORD_AUDIO);
                        if (audioEnabled) {
                            if (hasPermission) {
                                startAudio();
                            } else {
                                activityLog.info("No audio permission, don't enable sound");
                                audioEnabled = false;
                                if (audioSwitch != null) audioSwitch.setChecked(false);
                            }
                        }
                        MirrorController.getInstance().setAudioEnabled(audioEnabled);
                    }
                }, 500);
            }
        }
        connected = state;
    }

    // 打开设置页面以授予覆盖层权限
    private void openOverlaySettings() {
        try {
            // The package URI opens this app's own entry on the overlay permission page.
            // pendingOverlayCheck is set only after startActivity returns, so if no activity
            // handles the intent the flag stays false.
            Intent overlaySettingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            overlaySettingsIntent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(overlaySettingsIntent);
            pendingOverlayCheck = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted to the checkbox so that it runs after the current UI pass. It unchecks the box when
     * notifications are disabled, checks it when the floating-view preference is on, and otherwise
     * leaves it alone. Checking fires the listener from initViews, which binds the float service.
     */
    private void refreshOverlaySwitch() {
        overlayCheckBox.post(new Runnable() {
            @Override
            public void run() {
                if (!NotificationManagerCompat.from(MirroringActivity.this).areNotificationsEnabled()) {
                    overlayCheckBox.setChecked(false);
                } else {
                    if (MirrorApplication.getInstance().isShowFloatingView()) {
                        overlayCheckBox.setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * The TimerTask runs on the Timer's thread, so it only updates the counters and sends message
     * 1; the main-looper handler formats the text, because views may be touched only on the main
     * thread.
     */
    private void startDurationTimer() {

        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (durationText == null) {
                            return;
                        }
                        // 59999 minutes is 999 hours and 59 minutes, the most that three hour
                        // digits can show. At 60000 minutes the fixed text appears; at 59999 the
                        // display reads 999:59 followed by the seconds.
                        if (minutes > 59999) // will show 999:59:59+
                        {
                            durationText.setText("999:59:59+");
                        } else {
                            durationText.setText(String.format("%02d:%02d:%02d", minutes / 60, minutes % 60, seconds));
                        }
                        break;
                }
            }
        };

        if (durationText != null)
            durationText.setText("00:00:00");

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Carry step: when seconds reaches 60 it wraps to 0 and minutes goes up by one, so
                // seconds stays between 0 and 59.
                seconds++;
                if (seconds >= 60) {
                    minutes++;
                    seconds = seconds % 60;
                }

                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // onDestroy cancels and nulls the timer, and this check covers a call after that. The
        // first run has no delay, so the display jumps to 00:00:01 at once and then ticks every
        // 1000 ms.
        if (durationTimer != null)
            durationTimer.schedule(task, 0, 1000);


    }

    /**
     * Runs on every configuration change as well as at creation. It picks the landscape or
     * portrait layout, looks up every view again, reattaches its listeners and overwrites the
     * static view fields with this layout's views.
     */
    private void initLayoutViews() {

        if (UiUtil.isLandscape(this)) {
            setContentLayout(2131492922);
        } else {
            setContentLayout(2131492923);
        }

        setTitle(2131886514);
        // With RECORD_AUDIO granted, the left button opens VideoSiteActivity; without it, the
        // permission is requested, but only above API 28.
        setLeftButton(2131689721, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(MirroringActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    startActivity(new Intent(MirroringActivity.this, VideoSiteActivity.class));
                } else {
                    if (Build.VERSION.SDK_INT > 28) {
                        PermissionUtil.requestRecordAudioPermission(MirroringActivity.this, null);
                    }
                }
            }
        });
        // The audio permission is requested again on every layout build above API 28.
        if (Build.VERSION.SDK_INT > 28) {
            PermissionUtil.requestRecordAudioPermission(this, null);
        }

        // From API 28, the window's cutout mode is set, and a system UI flag is OR-ed into the
        // existing visibility flags so that the flags already set are kept.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = 1;
            getWindow().setAttributes(lp);
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | 0x00000100);
        }

        // The overlay switch row is shown only above API 28.
        if (Build.VERSION.SDK_INT > 28) {
            findViewById(R.id.overlay_switcher_mirror).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.overlay_switcher_mirror).setVisibility(View.GONE);
        }
        durationText = findViewById(R.id.cast_duration);
        xiaomiTipText = findViewById(R.id.cast_xiaomi_tip);
        audioTipText = findViewById(R.id.cast_audio_tip);
        statusText = findViewById(R.id.status_text_view);
        connectingLayout = findViewById(R.id.connecting_mirror_container);
        connectedLayout = findViewById(R.id.connection_done_mirror_container);
        updateLayout = findViewById(R.id.no_need_update);
        constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        deviceNameText = findViewById(R.id.cast_device_name_text_view);
        stopButton = findViewById(R.id.cast_stop_button);
        webVideoView = findViewById(R.id.iv_webvideo);
        audioSwitch = findViewById(R.id.audio_switcher_mirror);

        soundSwitch = findViewById(R.id.sound_switch);
        // Posted so that the banner is hidden once the new layout is attached.
        soundSwitch.post(this::hideBanner);

        popupAnchor = findViewById(R.id.state_anchor);

        onMirrorQualityChanged(quality);

        overlayCheckBox = findViewById(R.id.overlay_switcher_mirror_checkbox);
        overlayLabel = findViewById(R.id.overlay_switcher_mirror_label);

        // Reapplies the status text after re-inflation; when connected is false this only writes
        // false back to the flag.
        updateConnectedState(connected);

        if (connected) {
            connectedLayout.setVisibility(View.VISIBLE);
            connectingLayout.setVisibility(View.GONE);
        } else {
            connectedLayout.setVisibility(View.GONE);
            connectingLayout.setVisibility(View.VISIBLE);
        }

        // Back navigation opens the stop dialog; its buttons come back through handleDialogAction
        // with the STOP_DIALOG tag.
        setBackAction(new NavigationCallback() {
            @Override
            public void onTriggered() {
                showPermissionDetailDialog();
            }
        });

        // Returns true for every event, so the switch row itself consumes each touch it receives
        // whatever the action.
        findViewById(R.id.overlay_switcher_mirror).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return true;
            }
        });

        // Tapping the label flips the checkbox, which fires the change listener that initViews
        // attaches.
        findViewById(R.id.overlay_switcher_mirror_label).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    if (overlayCheckBox.isChecked()) {
                        overlayCheckBox.setChecked(false);
                    } else {
                        overlayCheckBox.setChecked(true);
                    }
            }
        });

        // The language code chosen here decides below whether the language tip is shown.
        String language = Locale.getDefault().getLanguage();
        UiUtil.setUnderline(audioTipText, getString(2131887083));
        // The audio tip opens one of two web pages chosen by the build flavor; an exception, for
        // example when no app can handle ACTION_VIEW, is only printed.
        audioTipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = "";
                    if (MirrorApplication.getInstance().isChinaBuild()) {
                        url = "https://cn.vendor.example/screen-mirroring-with-sound/";
                    } else {
                        url = "https://www.vendor.example/no-sound-upgrade-new-version/";

                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        audioTipText.setClickable(true);
        audioTipText.setVisibility(audioTipShown ? View.VISIBLE : View.GONE);

        Build.BRAND.equals("Xiaomi");
        // The tip is shown only when the default language is "zh"; otherwise INVISIBLE hides it
        // but keeps the space it takes in the layout.
        if (language.equals("zh")) {
            xiaomiTipText.setVisibility(View.VISIBLE);
            UiUtil.setUnderline(xiaomiTipText, getString(2131886195));
            xiaomiTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("https://cn.vendor.example/xiaomi-mirror-screen-guard/"));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            xiaomiTipText.setClickable(true);
        } else {
            xiaomiTipText.setVisibility(View.INVISIBLE);
        }

        // Checking starts audio capture and unchecking stops it; either way the controller then
        // receives the new audio flag.
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    if (isChecked) {
                        startAudio();
                    } else {
                        // Turning audio off also turns the sound switch off. The controller calls
                        // are null-checked because this listener can fire during initLayoutViews,
                        // before a session exists.
                        soundSwitch.setChecked(false);
                       stopAudio();
                    }
                    if (MirrorController.getInstance() != null)
                        MirrorController.getInstance().setAudioEnabled(isChecked);
                } catch (Exception e) {
                    activityLog.error("Exception on onCheckedChanged, ex = " + e);
                }
            }
        });

        // Posted so that the sound switch is synced with the controller after the listener below
        // has been attached, meaning the sync runs with switchUpdating set.
        soundSwitch.post(() -> syncSoundSwitch());

        // A user's attempt to turn sound on is undone at once and the microphone tip opens
        // instead. The undo calls setChecked(false), which re-enters this listener with false,
        // applies the grey tint and tells the controller that sound is off.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    if (isChecked) {
                        if (!switchUpdating.get()) {
                            soundSwitch.setChecked(false);
                            DialogManager.createMessageDialogWithTag(getString(2131886645), getString(2131886644), getSupportFragmentManager(), micTipTag);
                            return;
                        } else {
                            // Purple tint for an accepted on state and grey for off, applied to
                            // both track and thumb.
                            soundSwitch.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#ff7029fc"))); // Track color when checked
                            soundSwitch.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#ff7029fc"))); // Thumb color
                        }
                    } else {
                        soundSwitch.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#FFB0BEC5"))); // Track color when unchecked
                        soundSwitch.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#FFB0BEC5"))); // Thumb color
                    }
                    // Every change that gets this far, including the re-entrant false from an
                    // undo, is passed to the controller.
                    MirrorController.getInstance().setSoundEnabled(isChecked);
                } catch (Exception e) {
                    activityLog.error("Exception on onCheckedChanged, ex = " + e);
                }

            }
        });

        // The listener is already attached, and CompoundButton fires it only when the checked
        // state actually changes, so this starts or stops audio only if the switch was in the
        // other state.
        if (!audioEnabled) {
            audioSwitch.setChecked(false);
        } else {
            if (Build.VERSION.SDK_INT > 28) {
                PermissionUtil.requestRecordAudioPermission(MirroringActivity.this, null);
            }
            audioSwitch.setChecked(true);
        }

        // When sound is already off, the switch does not change state and its listener never
        // applies the grey tint, so the tint is applied here.
        if (!MirrorController.getInstance().isSoundEnabled()) {
            soundSwitch.setTrackTintList(ColorStateList.valueOf(Color.parseColor("#FFB0BEC5"))); // Track color when unchecked
            soundSwitch.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#FFB0BEC5"))); // Thumb color
        }
    }

    private void hideBanner() {
        findViewById(R.id.ads_banner).setVisibility(View.GONE);
    }

    /**
     * Sets switchUpdating around setChecked so that the sound listener accepts the controller's
     * value instead of treating it as a user change.
     */
    private void syncSoundSwitch() {
        switchUpdating.set(true);
        soundSwitch.setChecked(MirrorController.getInstance().isSoundEnabled());
        switchUpdating.set(false);
    }

    /**
     * capturePending is true from the launch of the capture intent until its result arrives. A
     * rotation during that window sets rotationPending, which clearRotationPending clears after
     * 500 ms.
     */
    private boolean capturePending = false;
    private boolean rotationPending = false;
    private boolean wasConnected = false;

    private void clearRotationPending() {
        rotationPending = false;
    }

    /**
     * On success the scan event is logged and mirroring starts. On failure the toast text has
     * "[device_name]" replaced with the app name.
     */
    private void handleConnectionResult(boolean result) {

        if (result) {
            Analytics.logEventName("ScanQRCode");
            startMirror();
        } else {
            // A failed prepare reports the scanned text before showing the
            // toast.
            AnalyticsManager.getInstance().sendEvent(scanResult, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
            ToastHelper.getInstance().showLongText(getString(2131886594).replace("[device_name]", MirrorApplication.getInstance().getAppName()));
        }
    }

    /**
     * Every result, including a cancel, is first passed to the controller. RESULT_OK with data
     * starts mirroring; RESULT_CANCELED either relaunches after a rotation or reports the failure.
     * RESULT_OK without data and any other code go only to the controller.
     */
    private void onMirrorPermissionResult(ActivityResult result) {
        capturePending = false;
        MirrorController controller = MirrorController.getInstance();
        mirrorLog.info("get mirror permission successfully");
        controller.onActivityResult(result.getResultCode(), result.getData(), PeerType.Client);
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            rotationPending = false;
            mirrorLog.info("get mirror permission successfully");
            // getRealMetrics reports the full display size including system bars, and the
            // controller needs these metrics before tryStartMirror.
            Display display = this.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            controller.setDisplayMetrics(metrics);
            controller.tryStartMirror();
            refreshOverlaySwitch();
        } else if (result.getResultCode() == RESULT_CANCELED) {
            // A cancel that arrives within 500 ms of a configuration change, while a capture is
            // pending, is treated as caused by rotation and leads to one new request.
            if (rotationPending) {
                // Triggered by screen rotation — re-launch permission request
                mirrorLog.info("permission_debug Canceled due to screen rotation, re-launching permission request...");
                rotationPending = false;
                launchScreenCapture();
            } else {
                mirrorLog.info("get mirror permission failed:" + result.getResultCode());
                mirrorLog.info("get mirror permission failed:" + result.getData());
                // The controller is marked not ready, and the failure dialog appears at most once
                // until handleDialogAction resets the guard.
                controller.setReady(false);
                showMirrorPermissionFailed();
            }
        }
    }

    /**
     * Sets capturePending before launching so that a rotation during the system dialog can be
     * recognized. Without a MediaProjectionManager the activity just finishes.
     */
    private void launchScreenCapture() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mediaProjectionManager != null) {
            try {
                Intent i = mediaProjectionManager.createScreenCaptureIntent();
                capturePending = true;
                captureLauncher.launch(i);
            } catch (Exception e) {
                // If the launch throws, the controller is told the request was canceled, a toast
                // is shown and the activity finishes with an exception reason.
                capturePending = false;
                MirrorController.getInstance().onActivityResult(RESULT_CANCELED, null, PeerType.Client);
                mirrorLog.info("onCreate：" + e.getMessage());
                ToastHelper.getInstance().showLongResId(2131886444);
                stopReason = "ExceptionOnStartMirror-" + System.currentTimeMillis();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * The box is unchecked first, so it turns on again only through the settings path and
     * onResume.
     */
    private void checkOverlayPermission() {
        overlayCheckBox.setChecked(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, if getSupportFragmentManager().isStateSaved() returns true, the dialog is not shown now but
            // deferred to onResume through overlayDialogPending.
            if (!getSupportFragmentManager().isStateSaved()) {
                showOverlayPermissionDialog();
                Log.i("permission", "showDialog showOverlayPermissionDialog:");
            } else {
                overlayDialogPending = true;
                Log.i("permission", "showDialog shouldShowOverlayPermissionDialog:" + overlayDialogPending);
            }
        } else {
            Log.i("permission", "showDialog not Android 15:");
            showOverlayPermissionDialog();
        }
    }

    //启动悬浮窗服务
    private void bindFloatService() {
        // BIND_AUTO_CREATE starts the service if it is not running; floatServiceConnection then
        // installs the callback that unchecks the box when the service reports an action.
        bindService(new Intent(MirroringActivity.this, FloatWindowServices.class), floatServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The session length is measured on the calling thread. The controller teardown runs on a new
     * thread, and the result intent and finish go back to the UI thread. STOP_TYPE true tells the
     * caller that the user stopped the session.
     */
    private void stopMirror(String reason) {
        mirrorLog.debug("Stop mirror by user by click button");
        // Milliseconds since the connected time, cast to int, so a 90-second session gives 90000;
        // without a start time it is 0.
        int duringTime = (startTime != null) ? (int) (System.currentTimeMillis() - startTime.getTime()) : 0;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                mirrorLog.debug("Stop mirror by user, duringTime: " + duringTime);

                // The listener is removed before stopping so that the status callbacks produced by
                // the teardown do not reach handleConnectStatus and finish the activity a second
                // time.
                MirrorController.getInstance().removeServiceListener(MirroringActivity.this);
                MirrorController.getInstance().stopMirrorService("MirroringActivity-stop(" + reason + ")");
                MirrorController.getInstance().resetMirror();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("STOP_TYPE", true);
                        setResult(RESULT_OK, intent);

                        stopReason = "stop(" + reason + ")-" + System.currentTimeMillis();
                        finish();
                    }
                });

            }
        });

        t.start();
    }


    private void showPermissionDetailDialog() {
        DialogManager.createStopDialog(getSupportFragmentManager());
    }

    /**
     * Null or empty input gives ""; longer names are cut to maxLength characters plus "...", so
     * ("LivingRoomTV", 5) returns "Livin..." and the result can be up to maxLength + 3 characters.
     */
    public static String truncateName(String name, int maxLength) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        if (name.length() > maxLength) {
            return name.substring(0, maxLength) + "...";
        }
        return name;
    }

    /**
     * Requests the audio permission, marks the microphone permission as pending in DialogManager,
     * and turns the static audio flag on; capture starts directly from API 29 without the checks
     * startAudio makes.
     */
    private void resumeAfterOverlay() {
        if (Build.VERSION.SDK_INT > 28) {
            PermissionUtil.requestRecordAudioPermission(MirroringActivity.this, null);
        }
        DialogManager.microphonePermissionPending = true;
        audioEnabled = true;
        if (Build.VERSION.SDK_INT >= 29) {
            MirrorController.getInstance().startAudioCapture();
        }
    }

    /**
     * Handles grant results in order. A granted RECORD_AUDIO starts audio and a denied one resets
     * it. The first permanent denial, where no rationale is shown and this is the current
     * activity, replaces any open dialog, shows a new one and returns, so later entries are not
     * handled.
     */
    @Override
    protected void onPermissionsChecked(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
                    startAudio();
                }
            } else {
                if (TextUtils.equals(permission, Manifest.permission.RECORD_AUDIO)) {
                    resetAudioToDisable();
                }
                if (!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && MirrorApplication.getInstance().getCurrentActivity() == this) {
                    if (dialogController != null) {
                        dialogController.dismiss();
                        dialogController = null;
                    }
                    if (TextUtils.equals(permissions[i], Manifest.permission.RECORD_AUDIO)) {
                        dialogController = DialogController.createWithMessage(this, getWindow(), getString(2131886433));
                        // resetAudioToDisable clears audioEnabled only after its 200 ms delay, so
                        // the value passed here is the one held before the denial.
                        MirrorController.getInstance().setAudioEnabled(audioEnabled);
                    } else {
                        dialogController = DialogController.createDefault(this, getWindow());
                    }
                    dialogController.show();
                    return;
                }
            }
        }
    }

    /**
     * The binder is cast to FloatWindowServices.LocalBinder, which works for a service in the same
     * process. The callback unchecks the overlay box, which runs the unchecked branch of its
     * listener, and then unbinds.
     */
    public ServiceConnection floatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatWindowServices.LocalBinder binder = (FloatWindowServices.LocalBinder) service;
            FloatWindowServices floatWindowService = binder.getService();
            floatWindowService.setCallback(new FloatWindowServices.ActionListener() {
                @Override
                public void onAction() {
                    overlayCheckBox.setChecked(false);
                    unbindFloatService();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * The no-argument Handler binds to the looper of the calling thread, which is the thread
     * running this setup.
     */
    @Override
    protected void setupPrimary() {
        mainHandler = new Handler();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        TargetInfo targetInfo = MirrorController.getInstance().getTargetInfo();
        if (targetInfo != null)
            MirrorApplication.getInstance().setLastMirrorScreenDevice(targetInfo.getId());

        initLayoutViews();
    }

    @Override
    protected void initViews() {

        NetworkMonitor.getInstance().addConnectivityListener(this, false);
        NetworkMonitor.getInstance().addApListener(this, false);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        try {
            super.initViews();
        } catch (Exception e) {
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMirror("Stop Mirror Button");
            }
        });

        overlayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                overlayChecked = isChecked;
                if (isChecked) {
                    // With overlay permission, the service is bound and both the app preference
                    // and the controller are told to show the float view. Without it, the box is
                    // unchecked, which re-enters this listener with false and clears both
                    // settings, and then the permission dialog flow starts.
                    if (Settings.canDrawOverlays(MirroringActivity.this)) {
                        overlayCheckBox.setChecked(true);
                        bindFloatService();
                        MirrorApplication.getInstance().setShowFloatingView(true);
                        MirrorController.getInstance().setShowFloatView(true);
                    } else {
                        boolean areNotificationsEnabled = NotificationManagerCompat.from(MirroringActivity.this).areNotificationsEnabled();
                        boolean settingsCanDrawOverlays = Settings.canDrawOverlays(MirroringActivity.this);
                        Log.i("permission", "areNotificationsEnabled:" + areNotificationsEnabled + " settingsCanDrawOverlays:" + settingsCanDrawOverlays);
                        if (!settingsCanDrawOverlays) {
                            overlayCheckBox.setChecked(false);
                            overlayChecked = false;
                            checkOverlayPermission();
                        }
                    }
                } else {
                    MirrorApplication.getInstance().setShowFloatingView(false);
                    MirrorController.getInstance().setShowFloatView(false);
                    unbindFloatService();
                }
            }
        });
    }

    @Override
    protected void process() {
        activityLog.info("process");
        boolean isConnected = MirrorController.getInstance().isServiceBound();
        boolean isStarted = MirrorController.getInstance().isStarted();
        activityLog.info("isConnectedToMirrorService: " + isConnected + "  isStarted:" + isStarted);
        if (isConnected && !isStarted) {
            startMirror();
            activityLog.warn("startMirror()");
        } else {
            MirrorController.getInstance().addServiceListener(this);
        }
        activityLog.info("process END");
    }


    /**
     * After 200 ms on mainHandler it clears the static audio flag, stops capture and unchecks the
     * switch if one exists.
     */
    public void resetAudioToDisable() {
        activityLog.info("ResetAudioToDisable");
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                audioEnabled = false;
                MirrorController.getInstance().stopAudioCapture();
                if (audioSwitch != null) audioSwitch.setChecked(false);
            }
        }, 200);
    }

    /**
     * NoPermission has no branch in handleConnectStatus, so passing it there only logs the status.
     */
    private enum ConnectStatus {
        NeedConnect,
        Connecting,
        TryAgain,
        Connected,
        NoPermission
    }

    /**
     * Connected starts the timer, switches layouts, marks the session as started and may bind the
     * float service. NeedConnect finishes the activity. Connecting shows the connecting layout.
     * TryAgain returns a result telling whether the session broke or never connected.
     */
    protected void handleConnectStatus(ConnectStatus connectStatus, MirrorStatus status) {
        activityLog.error("connectStatus:" + connectStatus + " " + status);
        if (connectStatus == ConnectStatus.Connected) {
            //Mirror started successfully
            startDurationTimer();
            connectedLayout.setVisibility(View.VISIBLE);
            connectingLayout.setVisibility(View.GONE);
            updateConnectedState(true);
            wasConnected = true;
            startTime = new Date(System.currentTimeMillis());
            // The float service is bound 500 ms after connecting; without overlay permission the
            // dialog flow starts only if the floating-view preference is on.
            if (overlayCheckBox.isChecked()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Settings.canDrawOverlays(MirroringActivity.this)) {
                            bindFloatService();
                        } else {
                            if (MirrorApplication.getInstance().isShowFloatingView()) {
                                checkOverlayPermission();
                            }
                        }
                    }
                }, 500);
            }
        } else if (connectStatus == ConnectStatus.NeedConnect) {
            if (MirrorStatus.UnsupportedOperation == status) {
                ToastHelper.getInstance().showLongResId(2131886444);
            }
            stopReason = "NeedConnect-" + System.currentTimeMillis();
            finish();
        } else if (connectStatus == ConnectStatus.Connecting) {
            connectedLayout.setVisibility(View.GONE);
            connectingLayout.setVisibility(View.VISIBLE);
        } else if (connectStatus == ConnectStatus.TryAgain) {
            // wasConnected tells the caller whether the session broke after a successful
            // connection (KEY_IS_BROKEN) or failed before it (KEY_IS_FAIL).
            Intent intent = new Intent();
            if (wasConnected) {
                activityLog.info("to ConnectBrokenActivity");
                intent.putExtra("KEY_IS_BROKEN", true);
                intent.putExtra("KEY_IS_FAIL", false);
            } else {
                activityLog.info("to ConnectFailActivity");
                intent.putExtra("KEY_IS_BROKEN", false);
                intent.putExtra("KEY_IS_FAIL", true);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Scans the running services for a matching class name. On newer platform versions
     * getRunningServices reports only the caller's own services, which still covers
     * FloatWindowServices.
     */
    public boolean isServiceRunning(Context context, Class<?> className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className.getName())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public void setPendingAudioStart(boolean pending) {
        this.pendingAudioStart = pending;
    }


    @Override
    public void onApChanged(final boolean isEnabled, final String ssid, final String ip) {
        activityLog.error("Ap Connectivity changed : isEnabled : " + isEnabled + " ssid: " + ssid + " ip: " + ip);
    }

    boolean permissionDialogShown = false;
    /**
     * The guard keeps repeated cancels from stacking dialogs; handleDialogAction resets it when
     * that dialog is answered.
     */
    public void showMirrorPermissionFailed() {
         if(!permissionDialogShown) {
            permissionDialogShown = true;
            DialogManager.createMirrorPermissionDialog(getString(2131886180), getString(2131886810), getSupportFragmentManager());
        }
    }

    /**
     * "[app_name]" in the message is replaced with the app's own name; the two build branches
     * differ only in the image resource passed to the dialog.
     */
    void showOverlayPermissionDialog() {

            MirrorApplication.getInstance().isShowFloatingView();

        String message = getString(2131886503).replace("[app_name]", getString(2131886180));

        if (MirrorApplication.getInstance().isChinaBuild()) {
            //国内版
            overlayDialog = OverlayPermissionDialog.showPermissionDialog(getString(2131887122), message, getString(2131887124), 2131689571, getSupportFragmentManager(), "OverlayPermissionDialog");
        } else {
            //海外版
            overlayDialog = OverlayPermissionDialog.showPermissionDialog(getString(2131887122), message, getString(2131887124), 2131689572, getSupportFragmentManager(), "OverlayPermissionDialog");
        }
    }

    /**
     * Returns early at API 28 and below, while capture is already running, or when the mirror is
     * not active. The capture result is logged, and only a successful start sets the flag, checks
     * the switch and shows the popup.
     */
    void startAudio() {
        boolean started = false;
        if (Build.VERSION.SDK_INT <= 28) {
            activityLog.info("stopAudio Sound : return android version < 10");
            return;
        }

        activityLog.info("startAudio");
        if (MirrorController.getInstance().isAudioRunning() || !MirrorController.getInstance().isMirrorActive()) {
            return;
        }
        if (Build.VERSION.SDK_INT > 28) {
            PermissionUtil.requestRecordAudioPermission(MirroringActivity.this, null);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            started = MirrorController.getInstance().startAudioCapture();
        }

        activityLog.info("StartAudio result:" + started);
        boolean finalStarted = started;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (finalStarted) {
                    audioEnabled = true;
                    if (audioSwitch != null) audioSwitch.setChecked(true);
                    try {
                        MirroringActivity act = MirroringActivity.this;
                        RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(act);
                        popWindow.setInformation(act.getString(2131887085), 0);
                        if (!act.isFinishing() && !act.isDestroyed() && popupAnchor != null) {
                            popWindow.showAsDropCenter(popupAnchor);
                        }
                    } catch (Exception e) {
                        activityLog.error("startAudio - PopWindow showAsDropCenter Exception:" + e.toString());
                    }

                }
            }
        });
    }

    /**
     * Polls the controller on the calling thread until target info appears or more than 2000 ms
     * have passed, then shows the connecting layout and adds the listener. An
     * InvalidParameterException shows NeedConnect, which finishes the activity.
     */
    public void startMirror() {
        try {
            TargetInfo targetInfo = MirrorController.getInstance().getTargetInfo();
            // wait up to 2 seconds for the target info to become available
            long waitStart = System.currentTimeMillis();
            while (targetInfo == null) {
                targetInfo = MirrorController.getInstance().getTargetInfo();
                if (System.currentTimeMillis() - waitStart > 2000) {
                    break;
                }
            }

            connecting = true;
            handleConnectStatus(ConnectStatus.Connecting, MirrorStatus.Ok);
            MirrorController.getInstance().addServiceListener(MirroringActivity.this);
        } catch (InvalidParameterException ex) {
            handleConnectStatus(ConnectStatus.NeedConnect, MirrorStatus.Ok);
            mirrorLog.info("params error " + ex.getMessage());
        } catch (Exception ex) {
            mirrorLog.info(ex.getMessage());
        }
        // The launch sits outside the try block, so the capture request is launched even when
        // startMirror threw.
        launchScreenCapture();
    }

    /**
     * Clears the static flag at once, while the switch and popup change on the UI thread.
     * Unchecking the switch fires its listener, which calls stopAudio again, and that second call
     * finds the switch already off and goes no further.
     */
    void stopAudio() {

        if (Build.VERSION.SDK_INT <= 28) {
            activityLog.info("stopAudio Sound : return android version < 10");
            return;
        }

        activityLog.info("Disable Sound");
        audioEnabled = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioSwitch != null) audioSwitch.setChecked(false);
                try {
                    MirroringActivity act = MirroringActivity.this;
                    RoundedRectanglePopWindow popWindow = new RoundedRectanglePopWindow(act);
                    popWindow.setInformation(act.getString(2131887084), 0);
                    if (!act.isFinishing() && !act.isDestroyed() && popupAnchor != null) {
                        popWindow.showAsDropCenter(popupAnchor);
                    }
                } catch (Exception e) {
                    activityLog.error("stopAudio - PopWindow showAsDropCenter Exception:" + e.toString());
                }
            }
        });
        activityLog.info("stopCaptureAudio");
        // Capture is stopped on the calling thread without waiting for the posted UI work.
        MirrorController.getInstance().stopAudioCapture();
        activityLog.info("Show RoundedRectanglePopWindow");

    }


    @Override
    public void onAudioCaptureChanged(boolean isStop) {
        if (audioTipText != null) {
            // audioTipShown is set whenever the text view exists, so initLayoutViews shows the tip
            // again after a rotation.
            audioTipText.setVisibility(isStop ? View.GONE : View.VISIBLE);
            audioTipShown = true;
        }
    }

    @Override
    public void onMirrorStatusChanged(MirrorState state, MirrorStatus status) {
        activityLog.error("Mirror_status : " + state + "   " + status);
        if (state == MirrorState.Mirroring) {
            MirrorApplication.getInstance().startCheckNetwork();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Receive mirror events, refresh control status and state
                if (state == MirrorState.Connecting) {
                    handleConnectStatus(ConnectStatus.Connecting, status);
                } else if (state == MirrorState.Disconnected) {
                    handleConnectStatus(ConnectStatus.TryAgain, status);
                } else if (state == MirrorState.Stopped) {
                    if (status.equals(MirrorStatus.NoPermission)) {
                        handleConnectStatus(ConnectStatus.NoPermission, status);
                    } else if (!connecting) {
                        if (status.equals(MirrorStatus.Ok)) {
                            handleConnectStatus(ConnectStatus.NeedConnect, status);
                        } else {
                            handleConnectStatus(ConnectStatus.TryAgain, status);
                        }
                    }
                } else if (state == MirrorState.Mirroring) {
                    handleConnectStatus(ConnectStatus.Connected, status);
                    MirrorService.setStatusFlag(false);
                }
                connecting = false;
            }
        });
    }

    @Override
    public void onPrepareMirror(final boolean success, final TargetInfo targetInfo) {
        runOnUiThread(() -> handleConnectionResult(success));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                scanResult = bundle.getString("result");
                mirrorLog.debug("Scanned QR code:" + scanResult);

                if (TextUtils.isEmpty(scanResult)) {
                    ToastHelper.getInstance().showShortResId(2131887137);
                } else {
                    // Text that parses into target info and passes the version check starts an
                    // asynchronous connect whose outcome arrives in onPrepareMirror; text that
                    // does not parse is reported and shown in a dialog with one empty-handler
                    // button.
                    TargetInfo targetInfo = TargetInfo.fromString(scanResult, this);
                    if (targetInfo != null) {

                        if (AppUtil.checkClientVersion(targetInfo, this)) {
                            MirrorController.getInstance().connectAsync(this, targetInfo, this);
                        } else {
                            mirrorLog.warn("Check version failed:" + targetInfo.getVersion() + " required phone version:" + targetInfo.getRequiredPhoneVersion());
                        }
                    } else {
                        AnalyticsManager.getInstance().sendEvent(scanResult, NeroMessage.EVENT_SCAN_QRCODE_FAIL);
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                        builder.setTitle(2131887122);
                        builder.setMessage(getString(2131887136).replace("[app_name]", MirrorApplication.getInstance().getAppName()) + "\n" + scanResult);
                        builder.setNegativeButton(2131886336, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }
                }
            } else {
                mirrorLog.warn("Scan QR code failed:" + resultCode);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Hides the update layout in landscape before re-inflation; the update check in
                // updateConnectedState also skips showing it in landscape.
                updateLayout.setVisibility(View.INVISIBLE);
            }
            initLayoutViews();
            initViews();

            // Mark rotation-triggered configuration change
            if (capturePending) {
                rotationPending = true;
                mainHandler.postDelayed(() -> clearRotationPending(), 500);
            }

            // Applying the saved value fires the new checkbox's listener, which binds the service
            // again or clears the settings.
            overlayCheckBox.setChecked(overlayChecked);

        } catch (Exception e) {
            activityLog.error("onConfigurationChanged Exception:" + e.toString());
        }
    }


    @Override
    public void onConnectivityChanged(boolean isConnected, int type, String ssid, String ip) {
        activityLog.error("Connectivity changed : isConnected : " + isConnected + "  type : " + type + " ssid: " + ssid + " ip: " + ip);
    }

    @Override
    protected void onDestroy() {
        activityLog.info("onDestroy");
        super.onDestroy();
        NetworkMonitor.getInstance().removeConnectivityListener(this);

        try {
            MirrorController.getInstance().removeServiceListener(this);

            durationTimer.cancel();
            durationTimer = null;

            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            activityLog.error("onDestroy Exception:" + e.toString());
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    MirrorController.getInstance().stopMirrorService("MirroringActivity-onDestroy[" + stopReason + "]");
                    MirrorController.getInstance().resetMirror();
                    MirrorController.getInstance().stopAudioCapture();

                    unbindFloatService();
                } catch (Exception e) {
                    activityLog.error("onDestroy Thread Exception:" + e.toString());
                }
            }
        });
        t.start();

        webVideoShown = false;
        connected = false;
        // Another instance may have inflated its own views into the static fields since then, and
        // those are left alone.
        if (webVideoView == findViewById(R.id.iv_webvideo)) {
            webVideoView = null;
        }
        if (audioSwitch == findViewById(R.id.audio_switcher_mirror)) {
            audioSwitch = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isMirroring = MirrorController.getInstance().isStarted() && MirrorController.getInstance().getMirrorStatus() == MirrorStatus.Ok;
            if (isMirroring) {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(2131887020), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    stopMirror("Two Back Press");
                }
            } else {
                stopMirror("Two Back Press");
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NeroServiceManager.AdsInfoMessage message) {

        Log.d(TAG, "CheckAds : get message !");

        if (!message.isHasFreeTimes() && !MirrorApplication.getInstance().isFlagSet()) {
            if (MirrorController.getInstance().getMirrorState() == MirrorState.Mirroring) {
                Toast.makeText(getBaseContext(), getString(2131886506), Toast.LENGTH_LONG).show();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    MirrorController.getInstance().removeServiceListener(MirroringActivity.this);
                    MirrorController.getInstance().stopMirrorService("MirroringActivity-AdsInfoMessage(" + message.isHasFreeTimes() + ")");
                    MirrorController.getInstance().resetMirror();
                    stopReason = "AdsInfoMessage(" + message.isHasFreeTimes() + ")-" + System.currentTimeMillis();
                    finish();
                }
            }, 60000);
        }

    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityFinishEvent(ActivityFinishEvent event) {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (serviceBound) {
            try {
                unbindService(floatServiceConnection);
            } catch (Exception ex) {
                activityLog.info("unbindService(mVideoServiceConnection) error , ex:" + ex.toString());
            }
            System.out.println("关闭");
            serviceBound = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateSaved = false;

        webVideoShown = savedInstanceState.getBoolean("showWebVideo");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webVideoShown) {
            webVideoView.setVisibility(View.VISIBLE);
        } else {
            webVideoView.setVisibility(View.GONE);
        }
        if (overlayDialogPending) {
            overlayDialogPending = false;
            showOverlayPermissionDialog();
        }

        if (pendingAudioStart) {
            resumeAfterOverlay();
            pendingAudioStart = false;
        }

        if (pendingOverlayCheck) {
            pendingOverlayCheck = false;
            if (Settings.canDrawOverlays(this) && MirrorApplication.getInstance().isShowFloatingView()) {
                overlayCheckBox.setChecked(true); // 自动开启切换
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateSaved = true;

        outState.putBoolean("showWebVideo", webVideoShown);
    }

    @Override
    public void onMirrorQualityChanged(MirrorQuality quality) {
    }

    @Override
    protected void handleDialogAction(Bundle data) {
        super.handleDialogAction(data);
        int actionType = data.getInt("ACTION_TYPE");
        String dialogTag = data.getString("DIALOG_TAG");

        if (actionType == 1) {
            if (!TextUtils.isEmpty(dialogTag) && "STOP_DIALOG".equals(dialogTag)) {
                stopMirror("Stop Mirror Button on tip dialog");
            }
        } else if (actionType == 2) {
            if (!TextUtils.isEmpty(dialogTag) && "STOP_DIALOG".equals(dialogTag)) {
                try {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if ("DIALOG_MIRROR_PERMISSION".equals(dialogTag)) {
                permissionDialogShown = false;
                stopReason = "HandleInfoDlg-" + System.currentTimeMillis();
                finish();
            }

            if (TextUtils.equals(micTipTag, dialogTag)) {
                switchUpdating.set(true);
                soundSwitch.setChecked(true);
                switchUpdating.set(false);
            }
        }
    }

    @Override
    public void onSoundChanged(boolean isEnableSound) {
        if (isEnableSound) {
            // Audio follows the sound callback: it starts when sound is enabled and stops otherwise.
            startAudio();
        } else {
            stopAudio();
        }
    }

    @Override
    protected void onDialogType3(Bundle data) {
        if (data == null) {
            return;
        }

        if (data.containsKey("ACTION_TYPE")) {
            int actionType = data.getInt("ACTION_TYPE", -1);
            if (6 == actionType) {
                openOverlaySettings();
            }
        }
    }

}
