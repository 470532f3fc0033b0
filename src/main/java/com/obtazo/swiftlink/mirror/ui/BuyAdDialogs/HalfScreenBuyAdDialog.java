/*
 * Shows a half-screen purchase sheet for the yearly plan and also acts as the rewarded-ad
 * listener. One lazily created instance keeps the current dialog, activity and callbacks, so each
 * startDialog overwrites the state of the one before it. Cancelling the dialog calls the close
 * listener. A completed rewarded ad sets a flag in onReward, and onADClose then dismisses the
 * sheet, calls the reward listener and preloads the next ad.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

public class HalfScreenBuyAdDialog extends BaseBuyAdDialog implements RewardedADListener {
    /**
     * Created on first getInstance and kept for the process, so listeners and the activity outlive
     * each dialog.
     */
    private static HalfScreenBuyAdDialog instance;

    private Dialog dialog;

    private RewardListener rewardListener;
    private DialogCloseListener closeListener;
    private boolean showRewardButton;
    private Activity activity;
    /**
     * Set by onReward and cleared by onADClose, linking the two ad callbacks.
     */
    private boolean isReward = false;

    private HalfScreenBuyAdDialog() {

    }

    public static HalfScreenBuyAdDialog getInstance() {
        if (instance == null) {
            instance = new HalfScreenBuyAdDialog();
        }
        return instance;
    }

    public void startDialog(Activity activity, boolean showRewardButton, RewardListener listener, DialogCloseListener closeListener) {
        // Sets closeListener before delegating; the three-argument overload never clears it, so a
        // listener set earlier stays in effect.
        this.closeListener = closeListener;
        this.startDialog(activity, showRewardButton, listener);
    }

    public void startDialog(Activity activity, boolean showRewardButton, RewardListener listener) {
        // A null listener keeps the previous reward listener instead of clearing it.
        if (listener != null)
            this.rewardListener = listener;
        this.showRewardButton = showRewardButton;

        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.common_AppTheme);
        // Each call builds a new dialog and overwrites the reference, so stopDialog and onADClose
        // only reach the latest one.
        dialog = builder.create();//获取dialog
        dialog.show();
        dialog.setCancelable(true);
        //初始化数据
        PaymentManager.getInstance().init(dialog.getContext());

        //得到dialog的Window
        Window window = dialog.getWindow();
        if (window != null) {
            //设置布局
            window.setContentView(R.layout.half_screen_shop_dialog);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_gray));

            window.setGravity(Gravity.CENTER); //一定要设置Gravity，也就是这个dialog的DialogGravity
            //获得window窗口的属性
            WindowManager.LayoutParams lp = window.getAttributes();
            // A translucent window background is set on top of the 35% dim, so the sheet shows
            // over a darkened screen.
            window.setBackgroundDrawable(activity.getDrawable(R.color.translucent_50));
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
        }
        // Runs on every cancel: the close, learn-more and purchase buttons, back, and stopDialog;
        // the dismiss in onADClose does not cancel, so it does not call closeListener.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }

    /**
     * 看完广告回调这个
     */
    @Override
    public void onReward() {
        //记录看完广告的时间戳
        MirrorApplication.getInstance().setRewardAdTime(System.currentTimeMillis());
        // Only records the reward; the listener is called later from onADClose, once the ad is
        // gone.
        isReward = true;
    }


    @Override
    public void onADExpose() {

    }

    /**
     * 广告关闭的时候回调这个
     */
    @Override
    public void onADClose() {
        // The reward callback runs only when onReward set the flag and a listener exists. The flag
        // is reset either way, so each reward is reported once. Every close, rewarded or not, then
        // preloads the next rewarded ad with the activity from the last startDialog, unless that
        // activity has been destroyed, in which case it and its dialog are released instead.
        if (isReward) {
            if (rewardListener != null) {
                //如果dialog存活，则关闭dialog
                if (dialog != null && dialog.isShowing()) {
                    // dismiss rather than cancel, so a rewarded close does not also trigger the
                    // close listener.
                    dialog.dismiss();
                }
                rewardListener.onReward();
            }
            isReward = false;
        }
        if (activity != null && activity.isDestroyed()) {
            activity = null;
            dialog = null;
        } else {
            //拉取广告到缓存
            RewardedADShower.shower = ExternalADManager.getInstance().loadRewardedAD(activity, ExternalADManager.PositionRewarded.Common);
        }
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onADClick() {

    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onADLoad() {

    }

    @Override
    public void onADShow() {

    }

    private void viewInit(Window window, Activity activity) {
        TextView btnRestore = window.findViewById(R.id.half_screen_dialog_learn_more);
        btnRestore.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnRestore.getPaint().setAntiAlias(true);
        // Opens the shop screen with the stored activity and then cancels this sheet, which
        // notifies closeListener.
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转购买页面
                Intent intent = new Intent(activity, ShopActivity.class);
                activity.startActivity(intent);
                dialog.cancel();
            }
        });
        //继续按钮
        Button purchaseButton = window.findViewById(R.id.half_screen_dialog_button);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the yearly purchase and cancels the sheet at once, so the close listener
                // fires before the purchase result is known.
                PaymentManager.getInstance().buyProduct(activity, skuYearly);
                dialog.cancel();
            }
        });
        //关闭按钮
        window.findViewById(R.id.half_screen_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        //更新金额
        TextView half_screen_price = window.findViewById(R.id.half_screen_price);
        // Shows the yearly SKU price, or a fixed price while no SKU details exist.
        if (skuYearly != null) {
            half_screen_price.setText(skuYearly.price);
            String s = skuYearly.price;
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                // 判断是否是数字
                if (ch >= '0' && ch <= '9') {
                    try {
                        Double dou = Double.valueOf(s.substring(i));
                        String n = s.substring(0, i + 1);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        } else {
            half_screen_price.setText("$19.99");
        }

        //按钮和文字
        TextView text = window.findViewById(R.id.reward_text);
        Button button = window.findViewById(R.id.to_reward_ad_button);
        // The reward text and button are always hidden here.
        text.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    /**
     * 结束当前dialog
     */
    public void stopDialog() {
        // cancel rather than dismiss, so the cancel listener still calls closeListener.
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
