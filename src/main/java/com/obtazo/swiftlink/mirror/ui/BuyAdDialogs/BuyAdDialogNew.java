/*
 * Builds a full-screen dialog that sells the yearly plan and offers restore, terms and privacy
 * links. startDialog shows the dialog, sets its window attributes, hands the views to viewInit and
 * then counts one more dialog display in the application. A single click listener from getListener
 * serves all five controls by switching on the view id. The dialog is held in a static field,
 * which both that listener and stopDialog read.
 */
package com.obtazo.swiftlink.mirror.ui.BuyAdDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

public class BuyAdDialogNew extends BaseBuyAdDialog {
    private static final String EVENT_PAGE = "promotion_dialog";
    /**
     * Must be assigned before viewInit runs, since the click and key handlers cancel through it.
     */
    public static Dialog dialog;
    public static final String EVENT_CLOSE = "close_to_trial";
    public static final String EVENT_CONTINUE = "continue_to_pay";

    public static void startDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.common_AppTheme);
        dialog = builder.create();//获取dialog
        dialog.show();
        dialog.setCancelable(true);
        //初始化数据
        PaymentManager.getInstance().init(dialog.getContext());

        //得到dialog的Window
        Window window = dialog.getWindow();
        if (window != null) {
            //设置布局
            window.setContentView(R.layout.dialog_shop_new);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Colours the status bar from a dedicated resource rather than the gray used by the
            // other dialogs.
            window.setStatusBarColor(activity.getResources().getColor(R.color.christmas_color_start));

            window.setGravity(Gravity.CENTER); //一定要设置Gravity，也就是这个dialog的DialogGravity
            //获得window窗口的属性
            WindowManager.LayoutParams lp = window.getAttributes();
            //设置窗口宽度为充满全屏
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            //设置窗口高度为充满全屏
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            //设置背景变暗程度（35%）
            lp.dimAmount = 0.35f;
            //将属性设置给窗口
            window.setAttributes(lp);

            viewInit(window, activity);
            // Counted only when the window exists and the views were wired.
            MirrorApplication.getInstance().incrementDialogShowTimes();
        }
    }

    private static void viewInit(Window window, Activity activity) {
        // One listener instance is shared by all five views; getListener picks the action from the
        // clicked view's id.
        View.OnClickListener listener = getListener(window, activity);
        //关闭按钮
        View btn_close = window.findViewById(R.id.shop_dialog_new_close);
        btn_close.setOnClickListener(listener);
        //继续按钮
        View btnContinue = window.findViewById(R.id.shop_dialog_new_continue);
        btnContinue.setOnClickListener(listener);
        //恢复购买
        TextView btnRestore = window.findViewById(R.id.shop_dialog_new_restore);
        // setFlags clears anti-aliasing along with every other flag, hence the setAntiAlias call
        // that follows each one.
        btnRestore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnRestore.getPaint().setAntiAlias(true);
        btnRestore.setOnClickListener(listener);
        //使用条款
        TextView shopDialogTermsOfUse = window.findViewById(R.id.shop_dialog_terms_of_use);
        shopDialogTermsOfUse.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        shopDialogTermsOfUse.getPaint().setAntiAlias(true);
        shopDialogTermsOfUse.setOnClickListener(listener);
        //隐私策略
        TextView shopDialogPrivacyOfUse = window.findViewById(R.id.shop_dialog_privacy_of_use);
        shopDialogPrivacyOfUse.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        shopDialogPrivacyOfUse.getPaint().setAntiAlias(true);
        shopDialogPrivacyOfUse.setOnClickListener(listener);

        // Back cancels and logs a close event; the close button cancels without logging one.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    NeroAnalyticsManager.getInstance().sendButtonClickEvent(BuyAdDialogNew.EVENT_PAGE, "", BuyAdDialogNew.EVENT_CLOSE);
                }
                // Returning false lets the default key handling run after the cancel.
                return false;
            }
        });

    }

    private static View.OnClickListener getListener(Window window, Activity activity) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on resource ids needs them to be compile-time constants, as they are
                // in an application module.
                switch (v.getId()) {
                    case R.id.shop_dialog_new_close: {
                        dialog.cancel();
                        break;
                    }
                    case R.id.shop_dialog_new_continue: {
                        // Continue buys the yearly SKU and logs the continue event but leaves the
                        // dialog open.
                        PaymentManager.getInstance().buyProduct(activity, skuYearly);
                        NeroAnalyticsManager.getInstance().sendButtonClickEvent(BuyAdDialogNew.EVENT_PAGE, "", BuyAdDialogNew.EVENT_CONTINUE);
                        break;
                    }
                    case R.id.shop_dialog_new_restore: {
                        // Restore starts the restore flow and shows a long "restoring" toast; the
                        // dialog stays open.
                        PaymentManager.getInstance().restore(activity);
                        Toast.makeText(dialog.getContext(),activity.getString(R.string.restoring),Toast.LENGTH_LONG).show();
                        break;
                    }
                    case R.id.shop_dialog_terms_of_use: {
                        Intent intent = new Intent(activity, TermsActivity.class);
                        activity.startActivity(intent);
                        break;
                    }
                    case R.id.shop_dialog_privacy_of_use: {
                        Intent intent = new Intent(activity, PrivacyActivity.class);
                        activity.startActivity(intent);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
    }

    /**
     * 结束当前dialog
     */
    public static void stopDialog() {
        // Does nothing before the first startDialog.
        if (dialog != null) {
            dialog.cancel();
        }
    }

}
