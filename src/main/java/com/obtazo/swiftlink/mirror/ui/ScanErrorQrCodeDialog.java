/*
 * Shows a bottom popup from the dialog_scan_error_qrcode layout whose colored link line opens
 * ScanFailActivity, and closes the popup after three seconds. getInstance keeps one shared
 * instance whose view is inflated and wired once by the constructor. showBottomPopupWindow wraps
 * that view in a new PopupWindow whenever none is showing, and starts the timer. When the timer
 * ends, it dismisses the popup and nulls the instance's fields and the shared instance, so the
 * next getInstance builds and inflates everything again.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ScanFailActivity;

public class ScanErrorQrCodeDialog {
    /**
     * Set by initView and reused by every PopupWindow this instance creates; it is nulled only
     * when the timer finishes.
     */
    private View view = null;

    /**
     * 视图
     */
    private PopupWindow popupWindow;
    private Window mWindow;
    private Activity mContext;

    private static ScanErrorQrCodeDialog mInstance;

    private ScanErrorQrCodeDialog(Activity context, Window window) {

        mContext = context;
        mWindow = window;
        initView();
    }

    /**
     * Until the timer clears the instance, later calls replace the activity and the window; the
     * view stays from the first call.
     */
    public static ScanErrorQrCodeDialog getInstance(Activity context, Window window) {
        if (mInstance == null) {
            mInstance = new ScanErrorQrCodeDialog(context, window);
        } else {
            mInstance.mContext = context;
            mInstance.mWindow = window;
        }
        return mInstance;
    }


    private void initView() {
        view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scan_error_qrcode, null);
        final TextView linkTextView = view.findViewById(R.id.scan_error_qrcode_link);
        // set color to word
        String value = mContext.getString(R.string.how_to_get);
        SpannableString spanText = new SpannableString(value);
        // The color span and the clickable span both cover the whole string, from 0 to
        // value.length().
        ForegroundColorSpan fcs = new ForegroundColorSpan(mContext.getColor(R.color.color_link));


        spanText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ScanFailActivity.class);
                mContext.startActivity(intent);
                popupWindow.dismiss();
            }
        }, 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanText.setSpan(fcs, 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkTextView.setText(spanText);
        linkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener passed in finishes the given activity when scanListener is called;
                // the true flag is passed to ScanFailActivity.getIntent as is.
                Intent intent = ScanFailActivity.getIntent(mContext, new ScanFailActivity.OnScanListener() {
                    @Override
                    public void scanListener(int requestCode, int resultCode, Intent data, Activity activity) {
                        activity.finish();
                    }
                }, true);
                mContext.startActivity(intent);
                // The popup closes right after the screen starts; the timer keeps running and
                // later clears the instance.
                popupWindow.dismiss();
            }
        });

    }


    private CountDownTimer countDownTimer = new CountDownTimer(3000,500) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // Dismiss runs before mWindow is nulled because the dismiss listener calls
            // darkenBackground, which reads mWindow.
            if (popupWindow != null) {
                popupWindow.dismiss();

            }
            popupWindow = null;
            view = null;
            mContext = null;
            // Clearing the shared instance means the next getInstance call runs the constructor
            // again, reinflating the view for the new activity.
            mInstance = null;
            mWindow = null;
        }
    };

    public void showBottomPopupWindow() {

        // A popup that is already showing is left alone and the timer is not restarted; a
        // dismissed one is replaced by a new PopupWindow around the same view.
        if (popupWindow == null || !popupWindow.isShowing()) {
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
            popupWindow.setAnimationStyle(R.style.bottomPopupWindow_anim_style);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    // Sets the window alpha to 1 on every dismissal; show itself does not change
                    // the alpha.
                    darkenBackground(1f);
                }
            });
            // If showing throws, the timer never starts, so the instance is cleared here.
            try {

                show();
            }
            catch (Exception e) {
                e.printStackTrace();
                // Called directly, so the cleanup runs at once on this thread instead of after
                // three seconds.
                countDownTimer.onFinish();
            }
        }
    }



    private void show(){
        popupWindow.showAtLocation(mWindow.getDecorView(), Gravity.BOTTOM, 0, 0);
        countDownTimer.start();
    }

    /**
     * 设置背景颜色透明度
     *
     * @param bgcolor
     */
    private void darkenBackground(Float bgcolor) {
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = bgcolor;
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.setAttributes(lp);
    }
}
