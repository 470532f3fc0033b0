/*
 * Shows a bottom popup from the dialog_permission_disable layout over a caller's window, fades
 * that window while the popup is up, and hides the popup after three seconds. getInstance keeps
 * one shared instance. showBottomPopupWindow builds the PopupWindow on first use and calls show,
 * which anchors it to the window's decor view, starts the timer and fades the window. On
 * dismissal, whether by the timer or a touch outside, the dismiss listener restores full alpha and
 * clears the shared instance, so the next getInstance inflates a fresh view.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obtazo.swiftlink.mirror.R;

public class PermissionDisableDialog {
    /**
     * Inflated once per instance by the constructor and handed to the PopupWindow; it is never
     * rebuilt for the same instance.
     */
    private View view = null;

    /**
     * 视图
     */
    private PopupWindow popupWindow;
    private Window mWindow;
    private Context mContext;


    private static PermissionDisableDialog instance;

    /**
     * Only the first call after a dismiss builds the instance, so the inflated view comes from
     * that caller.
     */
    private PermissionDisableDialog(Context context, Window window) {

        mContext = context;
        mWindow = window;
        if (view == null) {
            initView();
        }
    }

    /**
     * Later calls replace the context and the window; the view from the first call is kept.
     */
    public static PermissionDisableDialog getInstance(Context context, Window window) {
        if (instance == null) {
            instance = new PermissionDisableDialog(context, window);
        } else {
            instance.mContext = context;
            instance.mWindow = window;
        }
        return instance;
    }


    private void initView() {
        view = LayoutInflater.from(mContext).inflate(R.layout.dialog_permission_disable, null);
    }


    /**
     * Runs 3000 ms with a 500 ms tick that does nothing; only onFinish matters, and its dismiss
     * also fires the dismiss listener.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(3000,500) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            popupWindow.dismiss();
        }
    };
    public void showBottomPopupWindow() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setAnimationStyle(R.style.bottomPopupWindow_anim_style);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    darkenBackground(1f);
                    // The instance is cleared only if this object is still the shared one, so a
                    // stale dialog dismissing late cannot drop a newer instance.
                    if (instance == PermissionDisableDialog.this) {
                        instance = null;
                    }
                }
            });
            show();
        } else {
            // A second call while the popup is up neither re-shows it nor restarts the timer.
            if (popupWindow.isShowing()) {
                return;
            } else {
                show();
            }
        }
    }



    private void show(){
        popupWindow.showAtLocation(mWindow.getDecorView(), Gravity.BOTTOM, 0, 0);
        countDownTimer.start();
        darkenBackground(0.8f);
    }

    /**
     * 设置背景颜色透明度
     *
     * @param alpha
     */
    private void darkenBackground(Float alpha) {
        // lp.alpha is the whole window's opacity: 0.8 fades the caller's window while the popup is
        // up, and 1f restores it.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = alpha;
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.setAttributes(lp);
    }
}
