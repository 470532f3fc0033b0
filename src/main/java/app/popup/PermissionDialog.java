/*
 * Full-screen dialog that explains a permission and offers to open this app's settings page or a
 * web page. show consumes the flag, builds and shows an AlertDialog, and then replaces its content
 * and window attributes. It also wires the close, settings and learn-more buttons, each of which
 * ends in dismiss. dismiss acts only on the most recently built dialog.
 */
package app.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import com.obtazo.swiftlink.mirror.R;

/**
 * Shared instance. show builds a dialog only once for each setShouldShow(true).
 */
public class PermissionDialog {
    private static PermissionDialog instance;
    private Dialog dialog;

    private boolean shouldShow = false;


    public static  PermissionDialog getInstance(){
        if(instance == null){
            instance = new PermissionDialog();
        }
       return instance;
    }

    private void setupButtons(Window window, Activity activity){
        Button goSettingsButton = window.findViewById(R.id.btn_go_settings);
        Button learnMoreButton = window.findViewById(R.id.btn_learn_more);
        ImageView close = window.findViewById(R.id.btn_close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        goSettingsButton.setOnClickListener((view) -> {

            Intent intent = new Intent();
            // Opens the system details page for this package, then closes the dialog.
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
            dismiss();
        });

        learnMoreButton.setOnClickListener((view) -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri learnMoreUri = Uri.parse("https://www.vendor.example/sound-permission/");
                intent.setData(learnMoreUri);
                // If no activity can open the URL, the exception is printed and dismiss is
                // skipped, so the dialog stays open.
                activity.startActivity(intent);
                dismiss();
            }catch (Exception e) {
                e.printStackTrace();
            }
        });


    }

    public void dismiss(){
        // Does nothing when no dialog was built or it is no longer showing.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public void show(Activity activity) {
        Log.e("TAG", "startDialog: " + shouldShow);

        // The flag is cleared before anything is built, so a failure later in this method still
        // leaves the dialog disarmed.
        if(!shouldShow){
            return;
        }
        shouldShow = false;
        dialog = new AlertDialog.Builder(activity, R.style.NoBackDialog).create();
        // The content is set on the window after show, so the custom layout replaces the one the
        // AlertDialog installs when shown.
        dialog.show();
        dialog.setCancelable(true);
        PaymentManager.getInstance().init(dialog.getContext());
        final Window window = dialog.getWindow();
        // With no window, the dialog stays shown with its default content and no buttons are
        // wired.
        if (window != null) {
            window.setContentView(R.layout.activity_permission_detail);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.theme_dark));



            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setBackgroundDrawable(activity.getDrawable(R.color.activity_main_background));
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // layoutInDisplayCutoutMode exists from API 28; this branch sets it only from API 29
            // upward.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            lp.dimAmount = 0.35f;
            window.setAttributes(lp);
            setupButtons(window, activity);
        }

        this.getInstance().setShouldShow(false);
    }


    public void setShouldShow(boolean flag){
        this.shouldShow = flag;
    }
}
