/*
 * Builds one AlertDialog up front, and show and dismiss forward to it. The two factories differ
 * only in the message: the caller's own text or the default permission-denied text.
 */
package app.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Window;

import com.obtazo.swiftlink.mirror.R;

/**
 * Shown when a permission was denied for good: tells why it is needed and offers the app's page in
 * the system settings, where it can still be granted.
 */
public class DialogController {
    private final AlertDialog dialog;

    private DialogController(Activity activity, Window window, String message) {
        // The cancel button has no listener, so it only closes the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.mirror_go_settings, (d, which) -> {
                    // A "package:" Uri carrying this app's package name opens the app's page in
                    // the system settings, where the permission can be turned on.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static DialogController createWithMessage(Activity activity, Window window, String message) {
        return new DialogController(activity, window, message);
    }

    public static DialogController createDefault(Activity activity, Window window) {
        return new DialogController(activity, window, activity.getString(R.string.mirror_permission_denied_message));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
