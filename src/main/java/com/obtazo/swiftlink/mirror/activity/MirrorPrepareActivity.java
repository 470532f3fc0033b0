/*
 * Prepares a screen-mirroring session, launches it and decides what the user sees after it ends.
 * initData binds the views, sets the audio choice and calls checkRequiredPermissions. That method,
 * the start button, the notification dialog's actions and the permission callback all launch
 * MirroringActivity through startMirroringActivity with request code 7. onActivityResult then
 * either passes a broken or failed outcome back to this activity's caller, or, for long sessions
 * the user stopped, shows the finish layout and a rate-me dialog. Returning from notification
 * settings under code 101 launches mirroring again. EventBus registration in initData is undone in
 * onDestroy.
 */
package com.obtazo.swiftlink.mirror.activity;

import com.obtazo.swiftlink.mirror.util.PermissionUtil;
import app.util.UiUtil;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;
import org.greenrobot.eventbus.EventBus;
import com.obtazo.swiftlink.mirror.core.MirrorController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;

import app.popup.RateMeDialog;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.entity.TargetInfo;
import com.obtazo.swiftlink.mirror.ui.Dialog.DialogManager;

import org.apache.log4j.Logger;

public class MirrorPrepareActivity extends BaseToolbarActivity {
    /**
     * Log4j logger for lifecycle and checkbox events, separate from the android.util.Log calls
     * that use logTag.
     */
    private Logger prepareLogger = Logger.getLogger("MirrorPrepareActivity");
    private TextView deviceNameText;
    private Button startButton;
    private CheckBox keepChoiceCheckBox;
    private Thread workerThread;
    private ViewGroup loadingLayout;
    private ConstraintLayout finishLayout;
    private ConstraintLayout promptLayout;
    private Button closeButton;
    private TextView durationText;
    private boolean isPendingStart = false;

    boolean isDialogShown = false;
    /**
     * Bundle key under which the notification dialog carries its request code; handleDialogAction
     * reads it back under the same key.
     */
    private String requestCodeKey = "NotificationDialogRequestCode";

    /**
     * Kept so onRequestPermissionsResult can tell whether the notification dialog is still on
     * screen before launching mirroring.
     */
    private DialogFragment notificationDialog = null;
    private String logTag = "MirrorPrepareActivity";

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // The content layout must be set before the findViewById calls below, or they find
        // nothing.
        setContentLayout(R.layout.activity_mirror_prepare);

        deviceNameText = findViewById(R.id.textview_device_name);
        startButton = findViewById(R.id.start_btn);
        keepChoiceCheckBox = findViewById(R.id.keep_audio_setting);
        closeButton = findViewById(R.id.close_btn);
        finishLayout = findViewById(R.id.mirror_duration_finish_layout);
        promptLayout = findViewById(R.id.mirror_prompt_layout);
        durationText = findViewById(R.id.duration_description_textview);
        loadingLayout = findViewById(R.id.loading_layout);

        // The loading indicator stays visible until onRequestPermissionsResult or showFinishLayout
        // hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        setupTitleBar();

        // This may launch MirroringActivity before the rest of initData has run; the listeners
        // below are still attached, because starting an activity does not interrupt this method.
        checkRequiredPermissions();

        TargetInfo targetInfo = MirrorController.getInstance().getTargetInfo();
        if (targetInfo != null) {
            // The placeholder text "device_name" in the string resource is replaced with the
            // target's name, then bracketed parts are highlighted in the theme blue.
            String strConnect = getString(R.string.connect_to_device_name).replace("device_name", targetInfo.getName());
            UiUtil.highlightBrackets(deviceNameText, strConnect, getResources().getColor(R.color.theme_blue));
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifications are checked again at click time, since the user may have changed
                // them in settings after the screen opened.
                if (!NotificationManagerCompat.from(MirrorPrepareActivity.this).areNotificationsEnabled()) {
                    showNotificationPermissionDialog(MirrorPrepareActivity.this);
                } else {
                    startMirroringActivity();
                }
            }
        });

        // The listener mirrors the checkbox into the static MirroringActivity.audioEnabled, which
        // is where the launched mirroring activity gets the audio choice.
        keepChoiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prepareLogger.info("setChecked");
                if (isChecked) {
                    keepChoiceCheckBox.setChecked(true);
                    MirroringActivity.audioEnabled = true;
                } else {
                    keepChoiceCheckBox.setChecked(false);
                    MirroringActivity.audioEnabled = false;
                }

            }
        });
        // Below API 29 the audio option is hidden but still takes up space. From 29 on, a tap
        // anywhere in its container toggles the box.
        if (Build.VERSION.SDK_INT < 29) {
            findViewById(R.id.fl_checkbox).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.fl_checkbox).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The toggle happens only on ACTION_UP, so one tap flips it once. Returning
                    // true for every event consumes the whole gesture, so the box is not toggled a
                    // second time by its own click handling.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        keepChoiceCheckBox.setChecked(!keepChoiceCheckBox.isChecked());
                    }
                    return true;
                }
            });
        }
        keepChoiceCheckBox.setChecked(MirrorApplication.getInstance().isSoundDefault());
        // Assigned directly as well, because setChecked only calls the listener when the state
        // changes. If the default is false and the box is already unchecked, the listener would
        // never run.
        MirroringActivity.audioEnabled = MirrorApplication.getInstance().isSoundDefault();
        EventBus.getDefault().register(this);
    }

    private void checkRequiredPermissions() {
        // Shows the notification dialog if notifications are off, otherwise starts mirroring once audio permission is granted
        boolean isGotAudioPermission = (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) ?
                PermissionUtil.requestRecordAudioPermission(MirrorPrepareActivity.this, null) : false;

        Log.i("permission", "isGotAudioPermission:  " + isGotAudioPermission);

        // Read only for the log line below; it does not affect the flow.
        Boolean isNeedShowFloatingViewDialog = MirrorApplication.getInstance().isShowFloatingView();

        Log.i("permission", "isNeedShowFloatingViewDialog:  " + isNeedShowFloatingViewDialog);
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            showNotificationPermissionDialog(this);
        }
        // Mirroring can start here even with notifications off, as long as overlay drawing is
        // allowed. The dialog above may then still be open when MirroringActivity launches.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() || Settings.canDrawOverlays(this)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // requestRecordAudioPermission is called a second time here. When it returns false
                // nothing starts in this method, and onRequestPermissionsResult takes over once
                // the request is answered.
                if (PermissionUtil.requestRecordAudioPermission(MirrorPrepareActivity.this, null)) {
                    startMirroringActivity();
                }
            } else {
                startMirroringActivity();
            }
        }


    }

    /**
     * Attached to the close button by showFinishLayout.
     */
    private void onCloseClicked(View v) {
        finish();
    }

    private void setupTitleBar() {
        setTitle(R.string.register_mirror_title);
        setLeftButtonEnabled(true);
    }

    /**
     * Request code 101 travels inside the dialog's bundle so handleDialogAction can reuse it for
     * the settings screen; onActivityResult matches the same 101.
     */
    private void showNotificationPermissionDialog(Context context) {
        prepareLogger.warn("No notification permission, show dialog");
        Bundle notificationPermissionCheckData = new Bundle();
        notificationPermissionCheckData.putInt(requestCodeKey, 101);
        notificationDialog = DialogManager.getInstance().createNotificationDialog(getSupportFragmentManager(), notificationPermissionCheckData);
    }

    /**
     * Replaces the loading and prompt views with the session summary and rate prompt. It is
     * reached only from onActivityResult after a user-stopped session of at least 300 seconds.
     */
    private void showFinishLayout() {
        loadingLayout.setVisibility(View.GONE);
        promptLayout.setVisibility(View.GONE);
        finishLayout.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked(view);
            }
        });
        int lastDuration = MirrorController.getInstance().getLastMirrorDurationSecond();
        // Integer division drops the remaining seconds, so a 359-second session shows 5 and a
        // 300-second one shows 5 as well.
        int minute = lastDuration / 60;
        String strMinute = getString(R.string.mirroring_to_your_pc_description);
        strMinute = strMinute.replace("_TIME_", String.valueOf(minute));

        UiUtil.highlightBracketsBold(durationText, strMinute, getResources().getColor(R.color.prominent_color_third), true);

        if (loadingLayout != null) {
            // Posting defers the dialog until the view is attached and laid out, so it has the
            // window it needs to anchor to.
            loadingLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Storing the current mirror count as the last reminder count marks this
                        // moment as the latest rate reminder.
                        MirrorApplication.getInstance().setLastRateRemindCount(MirrorApplication.getInstance().getMirrorScreenCount());
                        RateMeDialog rateMeDialog = RateMeDialog.getInstance(MirrorPrepareActivity.this, getWindow());
                        // Users who are not VIP or ad-free leave the screen when they dismiss the
                        // dialog. Other users stay on the finish layout until they press close.
                        if (!MirrorApplication.getInstance().isVipOrAdFree()) {
                            rateMeDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    finish();
                                }
                            });
                        }
                        rateMeDialog.show();
                        application.setRateMe(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private void startMirroringActivity() {
        Intent mirrorStartIntent = new Intent(MirrorPrepareActivity.this, MirroringActivity.class);
        // Request code 7 is what onActivityResult uses to recognise the end of a mirroring
        // session.
        startActivityForResult(mirrorStartIntent, 7);
    }

    @Override
    protected void handleDialogAction(Bundle resultData) {
        super.handleDialogAction(resultData);
        int actionType = resultData.getInt("ACTION_TYPE");
        String dialogTag = resultData.getString("DIALOG_TAG");
        switch (actionType) {
            // Action type 2 from the notification dialog opens the system's per-app notification
            // settings. The request code comes from the dialog bundle and defaults to 101 if the
            // bundle is missing.
            case 2:
                if (!TextUtils.isEmpty(dialogTag) && dialogTag.equals("NotificationDialogTag")) {
                    int requestCode = 101;
                    Bundle dialogData = resultData.getBundle("DIALOG_BUNDLE_DATA");
                    if (dialogData != null) {
                        requestCode = dialogData.getInt(requestCodeKey, 101);
                    }
                    try {
                        Intent targetIntent = new Intent();
                        targetIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        targetIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                        // Extras are given under both the platform keys and the
                        // "app_package"/"app_uid" names, so different settings screens can find
                        // the package.
                        targetIntent.putExtra("android.intent.extra.CHANNEL_ID", getApplicationInfo().uid);
                        targetIntent.putExtra("app_package", getPackageName());
                        targetIntent.putExtra("app_uid", getApplicationInfo().uid);
                        startActivityForResult(targetIntent, requestCode);
                    } catch (Exception e) {
                        Log.e("handleInformationDialogAction", "showNotificationDialogForMirror: " + e.toString());

                        // Used when the notification-settings intent cannot be started: it falls
                        // back to the app-details settings screen, under the same request code.
                        try {
                            Intent actionIntent = new Intent();
                            actionIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            actionIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(actionIntent, requestCode);
                        } catch (Exception exception) {
                            Log.e("handleInformationDialogAction", "showNotificationDialogForMirror: " + exception.toString());
                        }
                    }
                }
                break;
            // Action type 3 from the same dialog starts mirroring without going to settings.
            case 3:
                if (!TextUtils.isEmpty(dialogTag) && dialogTag.equals("NotificationDialogTag")) {
                    startMirroringActivity();
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An outcome flagged as broken takes priority over one flagged as failed. Either way the
        // flag is passed back to this activity's caller with RESULT_OK and the screen closes.
        if (requestCode == 7) {
            boolean isBroken = false;
            boolean isFail = false;
            boolean isUseStop = false;
            if (data != null) {
                isBroken = data.getBooleanExtra("KEY_IS_BROKEN", false);
                isFail = data.getBooleanExtra("KEY_IS_FAIL", false);
            }
            if (isBroken) {
                Intent toastIntent = new Intent();
                toastIntent.putExtra("KEY_IS_BROKEN", true);
                setResult(Activity.RESULT_OK, toastIntent);
                finish();
                return;
            } else if (isFail) {
                Intent toastIntent = new Intent();
                toastIntent.putExtra("KEY_IS_FAIL", true);
                setResult(Activity.RESULT_OK, toastIntent);
                finish();
                return;
            } else {
                if (data != null) {
                    // STOP_TYPE is read only when the session neither broke nor failed. It marks a
                    // session the user ended, and only such sessions can lead to the rate prompt.
                    isUseStop = data.getBooleanExtra("STOP_TYPE", false);
                }
            }

            if (!MirrorApplication.getInstance().isVipOrAdFree()) {
                Log.d(logTag, "not paid/free user");
                // When checkInfo returns true, this branch only logs, and the activity stays open
                // on its current views.
                if (NeroServiceManager.getInstance().checkInfo(NeroServiceManager.AFTER_MIRROR_DIALOG_SHOW)) {
                    Log.d(logTag, "ask user to pay, C/D/Default-->paid level");
                } else {
                    Log.d(logTag, "ask user to rate, A/B-->free level");
                    Log.d(logTag, "isUseStop:" + isUseStop);
                    Log.d(logTag, "isRateMe:" + application.isRateMe());
                    Log.d(logTag, "getLastMirrorDurationSecond:" + MirrorController.getInstance().getLastMirrorDurationSecond());
                    Log.d(logTag, "isFinishing:" + isFinishing());
                    Log.d(logTag, "isDestroyed:" + isDestroyed());
                    // All five conditions must hold. For example, a 299-second session finishes
                    // right away, while a 300-second user-stopped one goes on to the
                    // shouldShowRateMe check.
                    if (!MirrorApplication.getInstance().isShowingInAppDialog() && isUseStop && MirrorController.getInstance().getLastMirrorDurationSecond() >= 300 && !isFinishing() && !isDestroyed()) {
                        if (RateMeDialog.shouldShowRateMe()) {
                            showFinishLayout();
                        } else {
                            finish();
                        }
                    } else {
                        Log.d(logTag, "ask user to rate, A/B-->free level--Finish");
                        finish();
                    }
                }
            } else {
                Log.d(logTag, "already paid, ask to rate,C/D/Default-->paid level");
                // Paid users get the same rule as the free-level branch above, without the
                // checkInfo step.
                if (!MirrorApplication.getInstance().isShowingInAppDialog() && isUseStop && MirrorController.getInstance().getLastMirrorDurationSecond() >= 300 && !isFinishing() && !isDestroyed()) {
                    if (RateMeDialog.shouldShowRateMe()) {
                        showFinishLayout();
                    } else {
                        finish();
                    }
                } else {
                    Log.d(logTag, "already paid, ask to rate,C/D/Default-->paid level--Finish");
                    finish();
                }
            }
        }
        else if (requestCode == 101) {
            NotificationManagerCompat.from(this);
            startMirroringActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the register call in initData, so the bus does not keep a reference to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        prepareLogger.info("onDestroy");
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        prepareLogger.info("onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer to a permission request ends the loading state shown since initData.
        loadingLayout.setVisibility(View.GONE);
        // While the notification dialog is visible, launching is left to that dialog's actions, so
        // mirroring does not open behind it.
        if ((notificationDialog != null && notificationDialog.isVisible())) {
            return;
        }
        // Mirroring starts once the request returns any permission, without checking grantResults.
        // An empty array, as from a cancelled request, starts nothing.
        if (permissions.length > 0) {
            startMirroringActivity();
        }

    }

}
