/*
 * Shows a full-screen stop-mirroring dialog with stop, to-background and cancel buttons, and
 * reports the first two to a caller's listener. getInstance keeps one shared instance that holds
 * no context. Each startDialog call builds and shows a new AlertDialog, swaps in the custom layout
 * and sizes the window. viewInit then lays out the views for the current orientation and wires the
 * buttons. dismiss and isShowing act on the most recently started dialog; before startDialog has
 * run, dismiss does nothing and isShowing returns false.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.annotation.SuppressLint;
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

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.reward.UIUtils;

import app.util.UiUtil;

public class StopMirroringDialog {
    @SuppressLint("StaticFieldLeak")
    private static StopMirroringDialog mInstance;
    /**
     * Replaced on every startDialog call; an earlier dialog is not dismissed when that happens.
     */
    private Dialog dialog;
    private onButtonClickListener listener;

    private StopMirroringDialog() {

    }

    public static StopMirroringDialog getInstance() {
        if (mInstance == null) {
            mInstance = new StopMirroringDialog();
        }
        return mInstance;
    }

    public void dismiss() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        dialog.dismiss();
    }

    public boolean isShowing() {
        if (dialog == null) {
            return false;
        }
        return dialog.isShowing();
    }

    public void startDialog(Activity context, onButtonClickListener listener) {
        dialog = new AlertDialog.Builder(context, R.style.common_AppTheme).create();
        // show runs before the window is configured because AlertDialog builds its own content
        // when first shown, and the setContentView below then replaces it with the custom layout.
        dialog.show();
        dialog.setCancelable(true);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_stop_mirroring);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.statusbar_gray));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wl = window.getAttributes();
            window.setBackgroundDrawable(context.getDrawable(R.color.translucent_50));
            // MATCH_PARENT on both sides makes the dialog window fill the screen; dimAmount 0.35
            // sets how dark the dim behind it is when the window dims.
            wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wl.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Greater than P means API 29 and up; on API 28, where the field first exists, the
            // window keeps its existing cutout mode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            wl.dimAmount = 0.35f;
            window.setAttributes(wl);
            viewInit(window, context);
        }
        // Set after viewInit; the click handlers read this field when tapped, not when wired, so
        // they see the new value.
        this.listener = listener;
    }

    /**
     * Margins are given in dp, and each is converted with UIUtils.dp2px and truncated to int. The
     * view's layout params must be MarginLayoutParams, or the cast fails.
     */
    private void setMargins(Activity context, View v, int l, int t, int r, int b) {
        l = (int) UIUtils.dp2px(context, l);
        t = (int) UIUtils.dp2px(context, t);
        r = (int) UIUtils.dp2px(context, r);
        b = (int) UIUtils.dp2px(context, b);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        p.setMargins(l, t, r, b);
        v.setLayoutParams(p);
    }

    private void viewInit(Window dialogWindow, Activity context) {
        TextView title = dialogWindow.findViewById(R.id.dialog_stop_mirroring_title);
        TextView text = dialogWindow.findViewById(R.id.dialog_stop_mirroring_text);
        Button background = dialogWindow.findViewById(R.id.dialog_stop_mirroring_background);
        Button stop = dialogWindow.findViewById(R.id.dialog_stop_mirroring_stop);
        ImageView cancel = dialogWindow.findViewById(R.id.stop_mirroring_cancel);
        // Landscape allows wider text (400 and 300 dp max width, against 230 and 190 in portrait)
        // and roughly halves the vertical margins.
        if (UiUtil.isLandscape(context)) {
            title.setMaxWidth((int) UIUtils.dp2px(context, 400));
            text.setMaxWidth((int) UIUtils.dp2px(context, 300));
            setMargins(context, title, 0, 15, 0, 0);
            setMargins(context, text, 0, 20, 0, 0);
            setMargins(context, background, 0, 20, 0, 0);
            setMargins(context, stop, 0, 10, 0, 15);
            setMargins(context, cancel, 0, 10, 0, 0);
        } else {
            title.setMaxWidth((int) UIUtils.dp2px(context, 230));
            text.setMaxWidth((int) UIUtils.dp2px(context, 190));
            setMargins(context, title, 0, 30, 0, 0);
            setMargins(context, text, 0, 40, 0, 0);
            setMargins(context, background, 0, 40, 0, 0);
            setMargins(context, stop, 0, 15, 0, 25);
            setMargins(context, cancel, 0, 20, 0, 0);
        }
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, stop and to-background do nothing at all, not even close;
                // cancel always closes.
                if (StopMirroringDialog.this.listener != null) {
                    // The dialog closes before the callback runs, so a listener that opens another
                    // screen or dialog does so after this one is dismissed.
                    dialog.dismiss();
                    StopMirroringDialog.this.listener.onStopClick();
                }
            }
        });
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StopMirroringDialog.this.listener != null) {
                    dialog.dismiss();
                    StopMirroringDialog.this.listener.onToBackgroundClick();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public interface onButtonClickListener {
        void onStopClick();

        void onToBackgroundClick();
    }
}
