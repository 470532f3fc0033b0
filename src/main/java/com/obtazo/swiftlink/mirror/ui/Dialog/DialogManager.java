/*
 * Builds and shows the app's dialogs. Most are static factories that pass localized strings from
 * MirrorApplication, a fragment tag and an optional Bundle to InformationDialog or LoadingDialog,
 * and they return the DialogFragment they get back. The tag is how a screen later finds or
 * dismisses a dialog, and several factories share one tag, such as "DIALOG_FEEDBACK",
 * "Digital_Signage_Error_Dialog_TAG" and "DIALOG_PERMISSION_GRANT". The instance methods are
 * reached through the lazily created object from getInstance; they cover the Wi-Fi name prompts,
 * the location permission request and a plain AlertDialog for renaming the device. Two pieces of
 * static state span calls: microphonePermissionPending gates the microphone dialog, and
 * lastShownTime throttles createWechatExpiredDialog.
 */
package com.obtazo.swiftlink.mirror.ui.Dialog;

import app.util.NetworkMonitor;
import app.util.ToastHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.swiftlink.mirror.Account.AccountManager;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BaseActivity;

public class DialogManager {
    /**
     * Tag of the dialog that showWifiNameDialog opens for stage 0; callers can pass it to
     * findFragmentByTag or DialogDismisser.dismissByTag.
     */
    public static String WIFI_NAME_TAG = "WIFI_NAME_SETTING_NET_TAG";

    /**
     * Tag of the dialog that showWifiNameDialog opens for any stage other than 0.
     */
    public static String WIFI_GPS_TAG = "WIFI_NAME_SETTING_GPS_TAG";

    /**
     * createMicrophonePermissionDialog shows its dialog only while this is true, and it clears the
     * flag as it does so. Each time the flag is set true, one dialog is allowed. It starts false,
     * so calls made before anyone sets it return null.
     */
    public static boolean microphonePermissionPending = false;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private DialogManager() {
    }

    /**
     * Refreshes the network state through NetworkMonitor only when both fine and coarse location
     * are granted. If either one is missing, it shows the permission-grant dialog instead. For
     * example, with fine location granted and coarse denied, the first test fails and the dialog
     * path runs.
     */
    public static void checkLocationPermission(BaseActivity baseActivity) {
        // Check permissions
        int fineLocationPermission = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                NetworkMonitor.getInstance().updateNetwork(baseActivity);
            }
        } else {
            // True when canShowPermissionDialog holds for either permission. It chooses the
            // three-button or two-button variant in createPermissionGrantDialog.
            boolean showDescription = MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    MirrorApplication.getInstance().canShowPermissionDialog(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Unlike most factories here, this one takes its strings from the activity's
            // resources. The key "LOCATION_PERMISSION" ends up under "DATA_PERMISSION" in the
            // dialog's bundle.
            DialogManager.createPermissionGrantDialog(
                    baseActivity.getString(R.string.dialog_location_permission),
                    baseActivity.getString(R.string.dialog_location_permission_description),
                    "LOCATION_PERMISSION",
                    showDescription,
                    baseActivity.getSupportFragmentManager());
        }

    }

    /**
     * Creates the instance lazily on first use. The method holds the class lock, so two threads
     * making the first call at the same moment still end up with a single object in the volatile
     * field declared at the end of the class.
     */
    public static synchronized DialogManager getInstance() {

        if (instance == null) {
            instance = new DialogManager();
        }

        return instance;
    }

    /**
     * Create loading dialog dialog fragment.
     *
     * @param info         the info
     * @param cancelable   the cancelable
     * @param fragmentManager the manager
     * @return the dialog fragment
     */
    public static DialogFragment createLoadingDialog(String info, boolean cancelable,
                                                     FragmentManager fragmentManager) {
        // Same as the four-argument overload with showNow false.
        return LoadingDialog.showLoading(info, cancelable, fragmentManager, false);
    }

    /**
     * Passes showNow straight through to LoadingDialog.showLoading; the three-argument overload
     * always sends false.
     */
    public static DialogFragment createLoadingDialog(String info, boolean cancelable,
                                                     FragmentManager fragmentManager, boolean showNow) {
        return LoadingDialog.showLoading(info, cancelable, fragmentManager, showNow);
    }

    /**
     * Create wifi error dialog dialog fragment.
     *
     * @param message    the message
     * @param content    the content
     * @param fragmentManager the manager
     * @return the dialog fragment
     */
    public static DialogFragment createWifiErrorDialog(String message, String content,
                                                       FragmentManager fragmentManager) {
        // Three button labels come from the wifi_list, id_manually and dialog_hotspot_settings
        // strings, under the tag "DIALOG_WIFI_ERROR". No extra bundle is attached.
        return InformationDialog.showFullWithBundle(4,
                message,
                content,
                MirrorApplication.getInstance().getString(R.string.wifi_list),
                MirrorApplication.getInstance().getString(R.string.id_manually),
                MirrorApplication.getInstance().getString(R.string.dialog_hotspot_settings),
                false,
                true,
                fragmentManager,
                "DIALOG_WIFI_ERROR",
                null);
    }

    /**
     * Wall-clock milliseconds of the last call to createWechatExpiredDialog that passed the
     * throttle. The starting value 0 lets the first call through, because the current time minus 0
     * is far above 2000.
     */
    private static long lastShownTime = 0;

    /**
     * The class lock makes the read and update of lastShownTime atomic across threads. A call
     * within 2000 ms of the last accepted one returns null and skips the logout. For example, if a
     * call is accepted at t=10,000, a call at 11,500 gives a difference of 1,500, so it returns
     * null; a call at 12,100 gives 2,100, so the dialog is shown.
     */
    public static synchronized DialogFragment createWechatExpiredDialog(FragmentManager fragmentManager) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastShownTime < 2000) {
            return null;
        }

        lastShownTime = System.currentTimeMillis();

        // Logout runs on every accepted call, before the dialog is built; throttled calls never
        // reach it.
        AccountManager.getInstance().logout();

        return InformationDialog.showInternal(2,
                MirrorApplication.getInstance().getString(R.string.wechat_id_expired_title),
                MirrorApplication.getInstance().getString(R.string.wechat_id_expired),
                MirrorApplication.getInstance().getString(R.string.ok),
                MirrorApplication.getInstance().getString(R.string.cancel),
                false,
                false,
                fragmentManager,
                "DIALOG_WECHAT_EXPIRED",
                null);
    }

    /**
     * Create virtual id dialog dialog fragment.
     *
     * @param title        the dialog title
     * @param message      the dialog content text
     * @param buttonText   the button label
     * @param fragmentManager the manager
     * @return the dialog fragment
     */
    public static DialogFragment createVirtualIdDialog(String title, String message, String buttonText,
                                                       FragmentManager fragmentManager) {
        // Title, message and button label all come from the caller, and the tag is fixed at
        // "DIALOG_VIRTUAL_ID".
        return InformationDialog.showDefaultCancel(2,
                title,
                message,
                buttonText,
                false,
                true,
                fragmentManager,
                "DIALOG_VIRTUAL_ID");

    }


    /**
     * Uses the same tag as createSignageErrorDialog, so a findFragmentByTag or dismissByTag call
     * with "Digital_Signage_Error_Dialog_TAG" can match a dialog from either factory.
     */
    public static DialogFragment createDigitalSignageErrorDialog(FragmentManager fragmentManager) {
        return InformationDialog.showSimpleWithBundle(2,
                MirrorApplication.getInstance().getString(R.string.mirror_error),
                MirrorApplication.getInstance().getString(R.string.check_log),
                MirrorApplication.getInstance().getString(R.string.mirror_log),
                MirrorApplication.getInstance().getString(R.string.dialog_signage_close),
                false,
                fragmentManager,
                "Digital_Signage_Error_Dialog_TAG",
                null);
    }

    public static DialogFragment createSignageErrorDialog(FragmentManager fragmentManager, String message) {

        // The message is the caller's text; a single close label is the only button text given.
        return InformationDialog.showDefaultCancelWithBundle(1,
                MirrorApplication.getInstance().getString(R.string.error),
                message,
                MirrorApplication.getInstance().getString(R.string.close),
                false,
                false,
                fragmentManager,
                "Digital_Signage_Error_Dialog_TAG",
                null);
    }

    // asks whether to leave the signage screen; its answer comes back to the screen under this tag
    public static DialogFragment showExitConfirmDialog(FragmentManager fragmentManager) {
        return InformationDialog.showSimpleWithBundle(2,
                MirrorApplication.getInstance().getString(R.string.wireless_ds),
                MirrorApplication.getInstance().getString(R.string.signage_exit_confirm),
                MirrorApplication.getInstance().getString(R.string.close),
                MirrorApplication.getInstance().getString(R.string.cancel),
                false,
                fragmentManager,
                "Digital_Signage_Check_If_Exit_Dialog_TAG",
                null);
    }

    /**
     * The caller picks the tag, so dialogs from separate calls can be told apart, or replaced, by
     * tag.
     */
    public static DialogFragment createInformationDialog(String title,
                                                         String message, FragmentManager fragmentManager, String tag) {
        return InformationDialog.showDefaultCancel(2,
                title,
                message,
                MirrorApplication.getInstance().getString(R.string.close),
                false,
                true,
                fragmentManager,
                tag);
    }

    /**
     * The confirming button carries the close string and the other the cancel string, under the
     * tag "DIALOG_DELETE_ACCOUNT".
     */
    public static DialogFragment createDeleteAccountDialog(FragmentManager fragmentManager) {
        return InformationDialog.showSimpleWithBundle(2,
                MirrorApplication.getInstance().getString(R.string.delete_account),
                MirrorApplication.getInstance().getString(R.string.delete_account_content),
                MirrorApplication.getInstance().getString(R.string.close),
                MirrorApplication.getInstance().getString(R.string.cancel),
                false,
                fragmentManager,
                "DIALOG_DELETE_ACCOUNT",
                null);
    }

    /**
     * Shares "DIALOG_FEEDBACK" with createFeedbackMessageDialog. This variant passes both feedback
     * and cancel labels, while the other passes only feedback.
     */
    public static DialogFragment createFeedbackDialog(String title, String content,
                                                      FragmentManager fragmentManager) {

        return InformationDialog.showInternal(2,
                title,
                content,
                MirrorApplication.getInstance().getString(R.string.feedback),
                MirrorApplication.getInstance().getString(R.string.cancel),
                false,
                true,
                fragmentManager,
                "DIALOG_FEEDBACK",
                null);
    }

    /**
     * Create feedback message dialog dialog fragment.
     *
     * @param title   the title
     * @param message the message
     * @return the dialog fragment
     */
    public static DialogFragment createFeedbackMessageDialog(String title, String message,
                                                             FragmentManager fragmentManager) {
        return InformationDialog.showDefaultCancelWithBundle(1,
                title,
                message,
                MirrorApplication.getInstance().getString(R.string.feedback),
                false,
                true,
                fragmentManager,
                "DIALOG_FEEDBACK", null);
    }

    /**
     * Create message dialog dialog fragment.
     *
     * @param title      the title
     * @param message    the message
     * @param fragmentManager the manager
     * @return the dialog fragment
     */
    public static DialogFragment createMessageDialog(String title, String message,
                                                     FragmentManager fragmentManager) {
        // The same call as createMessageDialogWithTag, with the tag fixed to "MessageDialog".
        return InformationDialog.showDefaultCancel(1,
                title,
                message,
                MirrorApplication.getInstance().getString(R.string.feedback),
                false,
                true,
                fragmentManager,
                "MessageDialog");
    }

    /**
     * Create message dialog dialog fragment.
     *
     * @param title      the title
     * @param message    the message
     * @param fragmentManager the manager
     * @param tag        the tag
     * @return the dialog fragment
     */
    public static DialogFragment createMessageDialogWithTag(String title, String message,
                                                            FragmentManager fragmentManager, String tag) {
        return InformationDialog.showDefaultCancel(1,
                title,
                message,
                MirrorApplication.getInstance().getString(R.string.feedback),
                false,
                true,
                fragmentManager,
                tag);
    }

    /**
     * Create message dialog dialog fragment.
     *
     * @param title         the title
     * @param message       the message
     * @param fragmentManager    the manager
     * @param isCancelable  the is cancelable
     * @param btnPositive   the btn positive
     * @param btnLogoutText the btn logout text
     * @param isLogout      the is logout
     * @param tag           the tag
     * @return the dialog fragment
     */
    public static DialogFragment createMessageDialogFull(String title, String message,
                                                         FragmentManager fragmentManager,
                                                         boolean isCancelable,
                                                         String btnPositive, String btnLogoutText,
                                                         boolean isLogout,
                                                         String tag) {
        // Here the caller chooses cancelability through isCancelable, along with the tag and the
        // first two button labels. The third label is left empty, and isLogout is passed straight
        // through.
        return InformationDialog.showFull(2,
                title,
                message,
                btnPositive,
                btnLogoutText,
                "",
                isLogout,
                true,
                null,
                isCancelable,
                fragmentManager,
                tag);
    }

    /**
     * Create two message dialog dialog fragment.
     *
     * @param title          the title
     * @param message        the message
     * @param message2       the message 2
     * @param fragmentManager     the manager
     * @return the dialog fragment
     */
    public static DialogFragment createTwoMessageDialog(String title, String message, String message2,
                                                        FragmentManager fragmentManager) {
        // Two separate message strings and one close label, under the fixed tag
        // "MessageDialog_two_message".
        return InformationDialog.showTwoMessage(
                title,
                message,
                message2,
                MirrorApplication.getInstance().getString(R.string.close),
                false,
                fragmentManager,
                "MessageDialog_two_message");
    }

    /**
     * Returns null unless microphonePermissionPending is true. Title, message and both button
     * labels come from the caller.
     */
    public static DialogFragment createMicrophonePermissionDialog(String title, String message,
                                                                  String requestFirstContent, String requestSecondContent,
                                                                  FragmentManager fragmentManager) {
        if (microphonePermissionPending) {
            // The flag is cleared before the dialog is built, so a second call returns null even
            // while the first dialog is still on screen.
            microphonePermissionPending = false;

            return InformationDialog.showSimple(2,
                    title,
                    message,
                    requestFirstContent,
                    requestSecondContent,
                    false,
                    fragmentManager,
                    "DIALOG_MICROPHONE_PERMISSION");
        }

        return null;
    }

    /**
     * Create mirror permission dialog dialog fragment.
     *
     * @param title      the title
     * @param message    the message
     * @param fragmentManager the manager
     * @return the dialog fragment
     */
    public static DialogFragment createMirrorPermissionDialog(String title, String message,
                                                              FragmentManager fragmentManager) {
        // Like createMessageDialog, but with the fixed tag "DIALOG_MIRROR_PERMISSION" and false
        // for the second boolean flag.
        return InformationDialog.showDefaultCancel(1,
                title,
                message,
                MirrorApplication.getInstance().getString(R.string.feedback),
                false,
                false,
                fragmentManager,
                "DIALOG_MIRROR_PERMISSION");
    }

    /**
     * Create notification dialog dialog fragment.
     *
     * @param fragmentManager the fragment manager
     * @param data       the data
     * @return the dialog fragment
     */
    public DialogFragment createNotificationDialog(FragmentManager fragmentManager,
                                                   Bundle data) {
        // An instance method, so it is reached through getInstance(). The caller's Bundle is
        // handed on unchanged, and both boolean flags are true, unlike the other single-button
        // factories here.
        return InformationDialog.showDefaultCancelWithBundle(1,
                MirrorApplication.getInstance().getString(R.string.error),
                MirrorApplication.getInstance().getString(R.string.notify_message),
                MirrorApplication.getInstance().getString(R.string.try_again),
                true,
                true,
                fragmentManager,
                "NotificationDialogTag",
                data);
    }

    /**
     * Create permission grant dialog dialog fragment.
     *
     * @param title           the title
     * @param message         the message
     * @param permission      the permission
     * @param showDescription the show description
     * @param fragmentManager      the fragment manager
     * @return the dialog fragment
     */
    public static DialogFragment createPermissionGrantDialog(String title, String message,
                                                             String permission,
                                                             boolean showDescription,
                                                             FragmentManager fragmentManager) {
        // The same bundle goes to both variants, so the permission key and the showDescription
        // flag travel with the dialog whichever layout is chosen.
        Bundle bundle = new Bundle();
        bundle.putString("DATA_PERMISSION", permission);
        bundle.putBoolean("DATA_SHOW_ADDITION", showDescription);
        // True gives three labels (check_now, try_again, dialog_permission_cancel). False drops
        // check_now and keeps the other two. Both variants use the tag "DIALOG_PERMISSION_GRANT".
        if (showDescription) {
            return InformationDialog.showFullWithBundle(4,
                    title,
                    message,
                    MirrorApplication.getInstance().getString(R.string.check_now),
                    MirrorApplication.getInstance().getString(R.string.try_again),
                    MirrorApplication.getInstance().getString(R.string.dialog_permission_cancel),
                    false,
                    true,
                    fragmentManager,
                    "DIALOG_PERMISSION_GRANT",
                    bundle);
        } else {
            return InformationDialog.showInternal(2,
                    title,
                    message,
                    MirrorApplication.getInstance().getString(R.string.try_again),
                    MirrorApplication.getInstance().getString(R.string.dialog_permission_cancel),
                    false,
                    true,
                    fragmentManager,
                    "DIALOG_PERMISSION_GRANT",
                    bundle);
        }
    }

    /**
     * Create permission grant dialog dialog fragment.
     *
     * @param title           the title
     * @param message         the message
     * @param permission      the permission
     * @param showDescription the show description
     * @param fragmentManager the fragment manager
     * @param data            the data
     * @return the dialog fragment
     */
    public static DialogFragment createPermissionGrantDialogWithExtras(String title, String message,
                                                                       String permission,
                                                                       boolean showDescription,
                                                                       FragmentManager fragmentManager,
                                                                       Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putString("DATA_PERMISSION", permission);
        bundle.putBoolean("DATA_SHOW_ADDITION", showDescription);
        // putAll runs after the two fixed keys, so if data also holds "DATA_PERMISSION" or
        // "DATA_SHOW_ADDITION", its values replace the ones set just above.
        bundle.putAll(data);
        if (showDescription) {
            return InformationDialog.showFullWithBundle(4,
                    title,
                    message,
                    MirrorApplication.getInstance().getString(R.string.check_now),
                    MirrorApplication.getInstance().getString(R.string.try_again),
                    MirrorApplication.getInstance().getString(R.string.dialog_permission_cancel),
                    false,
                    true,
                    fragmentManager,
                    "DIALOG_PERMISSION_GRANT",
                    bundle);
        } else {
            return InformationDialog.showInternal(2,
                    title,
                    message,
                    MirrorApplication.getInstance().getString(R.string.try_again),
                    MirrorApplication.getInstance().getString(R.string.dialog_permission_cancel),
                    false,
                    true,
                    fragmentManager,
                    "DIALOG_PERMISSION_GRANT",
                    bundle);
        }
    }

    /**
     * Every "[_EMAIL_ACCOUNT_]" in the string is replaced with account. account must not be null,
     * because String.replace throws NullPointerException when the replacement is null.
     */
    public static DialogFragment createContinueDialog(FragmentManager fragmentManager, String account) {

        return InformationDialog.showSimpleWithBundle(2,
                MirrorApplication.getInstance().getString(R.string.mirror_error),
                MirrorApplication.getInstance().getString(R.string.digital_signage_login)
                        .replace("[_EMAIL_ACCOUNT_]", account),
                MirrorApplication.getInstance().getString(R.string.close),
                MirrorApplication.getInstance().getString(R.string.cancel),
                false,
                fragmentManager,
                "Digital_Signage_Continue_Dialog_TAG",
                null);
    }

    /**
     * The message is two strings joined with no separator. The first boolean is true here, unlike
     * the other two-button signage dialogs.
     */
    public static DialogFragment createStopDialog(FragmentManager fragmentManager) {
        return InformationDialog.showSimpleWithBundle(2,
                MirrorApplication.getInstance().getString(R.string.mirror_error),
                MirrorApplication.getInstance().getString(R.string.error_part_one) +
                    MirrorApplication.getInstance().getString(R.string.error_part_two),
                MirrorApplication.getInstance().getString(R.string.stop_dialog_confirm),
                MirrorApplication.getInstance().getString(R.string.stop_dialog_cancel),
                true,
                fragmentManager,
                "STOP_DIALOG",
                null);
    }

    /**
     * Stage 0 shows the wifi_name_setting_hint_content_dialog text under WIFI_NAME_TAG. Every
     * other stage, including negative values, shows wifi_name_setting_hint_content_1 under
     * WIFI_GPS_TAG. Title and buttons are the same in both cases. The returned fragment is
     * dropped, so callers locate the dialog by tag.
     */
    public void showWifiNameDialog(int stage, BaseActivity activity) {
        String description;
        if (stage == 0) {
            description = activity.getString(R.string.wifi_name_setting_hint_content_dialog);
            InformationDialog.showSimpleWithBundle(2,
                    activity.getString(R.string.error),
                    description,
                    activity.getString(R.string.try_again),
                    activity.getString(R.string.cancel),
                    false,
                    activity.getSupportFragmentManager(),
                    WIFI_NAME_TAG,
                    null);
        } else {
            description = activity.getString(R.string.wifi_name_setting_hint_content_1);
            InformationDialog.showSimpleWithBundle(2,
                    activity.getString(R.string.error),
                    description,
                    activity.getString(R.string.try_again),
                    activity.getString(R.string.cancel),
                    false,
                    activity.getSupportFragmentManager(),
                    WIFI_GPS_TAG,
                    null);
        }
    }

    public void requestLocationPermission(Activity activity) {
        // Both permissions are requested together with request code 101, which the activity's
        // result handling must match. The loop stops at the first permission that
        // canShowPermissionDialog allows.
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (MirrorApplication.getInstance().canShowPermissionDialog(permission)) {
                ActivityCompat.requestPermissions(activity, permissions, 101);
                return;
            }
        }

        // Reached only when canShowPermissionDialog is false for both permissions, so the user is
        // sent to the app settings instead.
        MirrorApplication.getInstance().openAppDetailsSettings(activity);

    }


    /**
     * Returns null without showing anything when the activity is null, finishing or destroyed, so
     * no window is opened for an activity that is going away.
     */
    public AlertDialog showRenameDialog(TextView deviceNameText, Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent because the AlertDialog supplies the container; the lint
        // warning about that is suppressed.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.item_device_name, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);

        EditText deviceNameEditText = dialogView.findViewById(R.id.et_device_name);
        Button saveButton = dialogView.findViewById(R.id.btn_save);

        // The edit box starts with whatever deviceNameText currently shows.
        deviceNameEditText.setText(deviceNameText.getText());

        AlertDialog alertDialog = builder.create();

        // A transparent window background leaves only the inflated layout's own background
        // visible, instead of the default dialog frame.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The save button is wired by hand rather than through builder buttons, so the dialog
        // stays open when the name is rejected; saveEditedName dismisses it only on success.
        saveButton.setOnClickListener((v) -> saveEditedName(deviceNameEditText, deviceNameText, alertDialog, v));

        alertDialog.show();
        return alertDialog;
    }


    /**
     * Trims the input first. An empty result shows a toast and leaves the dialog open. Anything
     * else is stored through setDeviceName, copied to the label and followed by dismiss. For
     * example, "  Lab TV " is saved as "Lab TV", while "   " is rejected.
     */
    private static void saveEditedName(EditText nameEditText, TextView deviceNameText, AlertDialog alertDialog, View v) {
        String newName = nameEditText.getText().toString().trim();
        if (!newName.isEmpty()) {
            MirrorApplication.getInstance().setDeviceName(newName);
            deviceNameText.setText(newName);

            alertDialog.dismiss();
        } else {
            ToastHelper.getInstance().showLongResId(R.string.tips_toast_name_valid);
        }
    }

    /**
     * Read and written only inside getInstance, under the class lock.
     */
    private static volatile DialogManager instance = null;
}
