/*
 * Keeps one shared instance that shows a full-screen tip about microphone access, once each time
 * it is armed. setNeedShow(true) arms it, and startDialog clears the flag before building the
 * dialog, so repeated calls show nothing until it is armed again. The built dialog is stored, so
 * dismiss and isShowing act on the most recent one. Its buttons close it, open this app's system
 * settings page, or open a help page in a browser, and the last two dismiss it after launching.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

public class MicrophoneDialog {

    private static MicrophoneDialog instance;

    /**
     * Created on the first call and returned on every later call.
     */
    public static MicrophoneDialog getInstance() {
        if (instance == null)
            instance = new MicrophoneDialog();
        return instance;
    }

    private Dialog dialog;

    /**
     * False by default, so startDialog does nothing until some caller arms it.
     */
    private boolean needShow = false;

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isNeedShow() {
        return needShow;
    }

    public void setNeedShow(boolean needShow) {
        this.needShow = needShow;
    }

    public boolean isShowing() {
        if (dialog == null)
            return false;
        return dialog.isShowing();
    }

    /**
     * 对话框
     *
     * @param activity
     */
    public void startDialog(Activity activity) {

        Log.e("TAG", "startDialog: " + needShow);

        if (!needShow) return;

        needShow = false;

        dialog = new AlertDialog.Builder(activity, R.style.common_AppTheme).create();
        // Showing first lets the AlertDialog build its own content, which the setContentView call
        // below then replaces with the tip layout.
        dialog.show();
        dialog.setCancelable(true);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.layout_microphone_tip);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_gray));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams attr = window.getAttributes();
            window.setBackgroundDrawable(activity.getDrawable(R.color.translucent_50));
            // Runs only on API levels above P.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            // MATCH_PARENT in both directions makes the tip cover the screen; these fields take
            // effect only once they are passed back through setAttributes.
            attr.width = WindowManager.LayoutParams.MATCH_PARENT;
            attr.height = WindowManager.LayoutParams.MATCH_PARENT;
            attr.dimAmount = 0.35f;
            window.setAttributes(attr);
            // Runs only when a window exists, because viewInit looks its buttons up in the layout
            // set just above.
            viewInit(window, activity);
        }
        MicrophoneDialog.getInstance().setNeedShow(false);
    }

    private void viewInit(Window window, Activity activity) {
        Button btnToSetting = window.findViewById(R.id.dialog_microphone_to_setting);
        Button btnToHelping = window.findViewById(R.id.dialog_microphone_to_helping);
        ImageView btnClose = window.findViewById(R.id.microphone_tip_close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        btnToSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到权限设置
                Intent intent = new Intent();
                // Opens the system details page for this package, where the user can change its
                // permissions, and then closes the tip.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                dismiss();
            }
        });
        btnToHelping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no activity can open the link, the exception is printed before dismiss is
                // reached, so the tip stays open.
                try {
                    Intent web = new Intent(Intent.ACTION_VIEW);
                    web.setData(Uri.parse("https://www.mirror-help.example/sound-permission/"));
                    activity.startActivity(web);
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
