/*
 * A singleton that shows a full-screen, transparent, centered confirm/cancel dialog over an
 * activity and reports the user's choice to an ActionListener. show builds a new dialog on each
 * call, displays it, replaces its content with the alert layout and adjusts the window. It then
 * has setupViews size the title, message and buttons for landscape or portrait and wire their
 * clicks. The confirm and cancel buttons close the dialog and then call the listener stored by the
 * latest show. The close icon only closes it. dismiss and isShowing act on the most recently
 * created dialog.
 */
package app.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.util.UiUtil;

public class ActionDialog {
    /**
     * Replaced on every show, so dismiss and isShowing only see the latest dialog.
     */
    private Dialog dialog;
    private ActionListener listener;
    /**
     * Created lazily by the first getInstance call and reused afterwards, so every caller shares
     * one dialog field and one listener field.
     */
    private static ActionDialog instance;

    public static ActionDialog getInstance() {
        if (instance == null) {
            instance = new ActionDialog();
        }
        return instance;
    }

    /**
     * Arguments are in dp and are converted to pixels, with the int cast dropping any fraction.
     * For example, at density 2.0 a top of 15 dp becomes 30 px. The view's layout params must be
     * MarginLayoutParams, or the cast throws.
     */
    private void setViewMargins(Activity activity, View view, int left, int top, int right, int bottom) {
        int leftPx = (int) UiUtil.dpToPx(activity, left);
        int topPx = (int) UiUtil.dpToPx(activity, top);
        int rightPx = (int) UiUtil.dpToPx(activity, right);
        int bottomPx = (int) UiUtil.dpToPx(activity, bottom);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(leftPx, topPx, rightPx, bottomPx);
        view.setLayoutParams(params);
    }

    /**
     * Needs the dialog layout already set on the window, because every findViewById here expects
     * its view to exist.
     */
    private void setupViews(Window window, Activity activity) {
        TextView titleView = window.findViewById(R.id.tvTitle);
        TextView messageView = window.findViewById(R.id.tvMsg);
        Button cancelButton = window.findViewById(R.id.btnCancel);
        Button confirmButton = window.findViewById(R.id.btnConfirm);
        ImageView closeView = window.findViewById(R.id.ivClose);

        // Landscape gets wider text limits and roughly half the vertical margins, so the dialog
        // fits the shorter screen height.
        if (UiUtil.isLandscape(activity)) {
            titleView.setMaxWidth((int) UiUtil.dpToPx(activity, 400));
            messageView.setMaxWidth((int) UiUtil.dpToPx(activity, 300));
            setViewMargins(activity, titleView, 0, 15, 0, 0);
            setViewMargins(activity, messageView, 0, 20, 0, 0);
            setViewMargins(activity, cancelButton, 0, 20, 0, 0);
            setViewMargins(activity, confirmButton, 0, 10, 0, 15);
            setViewMargins(activity, closeView, 0, 10, 0, 0);
        } else {
            titleView.setMaxWidth((int) UiUtil.dpToPx(activity, 230));
            messageView.setMaxWidth((int) UiUtil.dpToPx(activity, 190));
            setViewMargins(activity, titleView, 0, 30, 0, 0);
            setViewMargins(activity, messageView, 0, 40, 0, 0);
            setViewMargins(activity, cancelButton, 0, 40, 0, 0);
            setViewMargins(activity, confirmButton, 0, 15, 0, 25);
            setViewMargins(activity, closeView, 0, 20, 0, 0);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the click does nothing and the dialog stays open.
                if(listener != null){
                    // Dismisses before the callback, so a callback that opens another dialog does
                    // not find this one still showing.
                    dialog.dismiss();
                    listener.onConfirm();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    dialog.dismiss();
                    listener.onCancel();
                }

            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener, so neither onConfirm nor onCancel is
                // reported.
                dialog.dismiss();
            }
        });

    }

    public void dismiss(){
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    public boolean isShowing(){
        if(dialog == null) return false;
        return dialog.isShowing();
    }

    public void show(Activity activity, ActionListener listener) {
        // A new dialog is created on each call; any earlier one is left to its own lifecycle, and
        // this field only tracks the new one.
        dialog = new AlertDialog.Builder(activity, R.style.ThemeAppTransparentDialog).create();
        // Shown first so the AlertDialog has built its window; the setContentView below then
        // replaces its default layout.
        dialog.show();
        dialog.setCancelable(true);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.view_alert_dialog);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.color_FFFFFF));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.setBackgroundDrawable(activity.getDrawable(R.color.color_transparent));
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // Only applied on API 29 and above.
            if(Build.VERSION.SDK_INT > 28) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            // The dim amount takes values from 0 to 1; 0.35 darkens the activity behind the dialog
            // lightly.
            layoutParams.dimAmount = 0.35f;
            window.setAttributes(layoutParams);

            setupViews(window, activity);
        }
        // Stored after the views are wired; the click handlers read this field when the user taps,
        // not when they are created.
        this.listener = listener;
    }

    private ActionDialog() {

    }

    public interface ActionListener{
        void onConfirm();
        void onCancel();
    }
}
