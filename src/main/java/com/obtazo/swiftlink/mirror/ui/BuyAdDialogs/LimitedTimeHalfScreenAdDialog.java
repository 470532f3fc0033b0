/*
 * Shows a full-window special-offer dialog for the discounted yearly product through one shared
 * instance. It offers buttons to buy, open the shop, close, or watch a rewarded ad. startDialog
 * builds the window, then calls viewInit, listenerInit and dataInit in that order. dataInit starts
 * a one-second Timer whose ticks go through a Handler to redraw a countdown that ends 24 hours
 * after the start time stored in the application object. The activity, dialog and listeners are
 * instance fields, so each startDialog call replaces the earlier ones, and the rewarded-ad
 * callbacks later read them to notify the reward listener and preload the next ad.
 */
package com.obtazo.swiftlink.mirror.ui.BuyAdDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements RewardedADListener so the instance itself receives the callbacks of the rewarded ad
 * it launches from the reward link.
 */
public class LimitedTimeHalfScreenAdDialog extends BaseBuyAdDialog implements RewardedADListener {
    /**
     * Created lazily by getInstance and kept afterwards; the private constructor makes getInstance
     * the only way to obtain an object.
     */
    private static LimitedTimeHalfScreenAdDialog instance;
    private Activity activity;
    private Dialog dialog;
    public static final String EVENT_PAGE = "blue_dialog_discount_for_return_user_202311";
    public static final String EVENT_CLOSE = "close";
    public static final String EVENT_PAY = "pay";
    public static final String EVENT_WATCH_ADS = "watchads";
    public static final String EVENT_VIEW_MORE = "viewmore";

    private ImageView mCloseButton;
    private TextView mRemainderTime;
    private Button mBuy;
    private TextView mPrice;
    private TextView mOriginalPrice;
    private TextView mLearnMore;
    private TextView mRewardAd;
    private TextView mRewardText;
    private TextView discount;
    private TextView or;
    private DialogCloseListener closeListener;
    private Handler mHandler;
    private RewardListener rewardListener;
    private boolean showRewardButton;
    /**
     * Set by onReward and read and cleared by onADClose, so a reward earned during one playback is
     * reported once, when that ad closes.
     */
    private boolean isReward = false;
    /**
     * Static holder for the shower read from RewardedADShower.shower at the moment the reward link
     * is clicked.
     */
    private static RewardedADShower mRewardedADShower;

    public static LimitedTimeHalfScreenAdDialog getInstance() {
        if (instance == null) {
            instance = new LimitedTimeHalfScreenAdDialog();
        }

        return instance;
    }

    private LimitedTimeHalfScreenAdDialog() {

    }

    /**
     * Only this overload sets the close listener; the three-argument form leaves in place whatever
     * close listener an earlier call stored.
     */
    public void startDialog(Activity activity, boolean showRewardButton, RewardListener rewardListener, DialogCloseListener dismissListener) {
        this.closeListener = dismissListener;
        startDialog(activity, showRewardButton, rewardListener);
    }

    public void startDialog(Activity activity, boolean showRewardButton, RewardListener rewardListener) {
        // A null argument keeps the reward listener from an earlier call instead of clearing it.
        if (rewardListener != null) {
            this.rewardListener = rewardListener;
        }
        this.showRewardButton = showRewardButton;
        this.activity = activity;
        // The dialog is shown before its window content is replaced, because an AlertDialog
        // installs its own layout when first shown and would overwrite a layout set earlier.
        dialog  = new AlertDialog.Builder(activity).create();
        dialog.show();
        dialog.setCancelable(true);
        // Payment setup runs here, before listenerInit registers the buy handler that calls
        // buyProduct.
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_limited_time_screen_ad);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_gray));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wl =  window.getAttributes();

            window.setBackgroundDrawable(activity.getDrawable(R.color.translucent_50));

            // The window fills the screen, and the translucent background set above lets the page
            // behind show through.
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }

            wl.dimAmount = 0.35f;
            window.setAttributes(wl);

            // If the window is null, none of these steps run, so there are no views, click
            // handlers or countdown timer. listenerInit and dataInit both use views that viewInit
            // looks up, so viewInit must come first.
            viewInit(window);
            listenerInit(activity);
            dataInit();
        }
        // Reached by back-key cancels and by every button in listenerInit, since they all call
        // cancel; the dismiss in onADClose does not trigger it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (closeListener != null) closeListener.onClose();
            }
        });
        NeroAnalyticsManager.getInstance().sendPageShowEvent(LimitedTimeHalfScreenAdDialog.class.toString());
        MirrorApplication.getInstance().setSpDialogShown(true);
        // Resets the countdown base to now, so each showing starts a fresh 24-hour window. When
        // startDialog runs on the handler's thread, the first queued tick is handled only after
        // this line has run.
        MirrorApplication.getInstance().setSpecialOfferStartTime(System.currentTimeMillis());
    }

    private void viewInit(Window window) {
        mRemainderTime = window.findViewById(R.id.limited_remainder_time);
        mBuy = window.findViewById(R.id.limited_half_screen_dialog_button);
        mPrice = window.findViewById(R.id.limited_half_screen_price);
        mOriginalPrice = window.findViewById(R.id.limited_half_screen_dialog_yearly);
        mLearnMore = window.findViewById(R.id.limited_half_screen_dialog_learn_more);
        mRewardAd = window.findViewById(R.id.limited_to_reward_ad);
        mRewardText = window.findViewById(R.id.limited_reward_text);
        mCloseButton = window.findViewById(R.id.limited_half_screen_dialog_close);
        discount = window.findViewById(R.id.half_sp_discount);
        or = window.findViewById(R.id.or);

        setUnderLine(mLearnMore);
        setUnderLine(mRewardAd);
        // The reward link and its caption start hidden; the separator is made invisible rather
        // than gone, so it keeps its space in the layout.
        mRewardText.setVisibility(View.GONE);
        mRewardAd.setVisibility(View.GONE);
        or.setVisibility(View.INVISIBLE);
    }

    private void setUnderLine(TextView textView) {
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView.getPaint().setAntiAlias(true);
    }

    private void listenerInit(Activity activity) {

        mRewardAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the ad most recently loaded into the static shower, which onADClose refills
                // after each ad. The dialog is cancelled right away so the ad plays without it.
                mRewardedADShower = RewardedADShower.shower;
                mRewardedADShower.showGoogleAds(activity, LimitedTimeHalfScreenAdDialog.this);
                dialog.cancel();
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_WATCH_ADS);
            }
        });

        mLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ShopActivity.class);
                activity.startActivity(intent);
                dialog.cancel();
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_VIEW_MORE);
            }
        });

        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts buying the special-offer product inherited from the base class and closes
                // the dialog without waiting for the outcome.
                PaymentManager.getInstance().buyProduct(activity, skuYearlySpecialOffer);
                dialog.cancel();
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_PAY);
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_CLOSE);
            }
        });
    }

    private void dataInit() {
        // When a special offer is loaded, the prices come from it and from the regular yearly
        // product, which must then also be set; otherwise fixed fallback amounts are shown.
        if (skuYearlySpecialOffer != null){
            mPrice.setText(skuYearlySpecialOffer.price);
            mOriginalPrice.setText(activity.getString(R.string.original_price) + " " + skuYearly.price + activity.getString(R.string.annually));
            discount.setText(String.format("%d%% OFF", getDiscount(skuYearlySpecialOffer.price, skuYearly.price)));
        }else {
            mPrice.setText("14.99");
            mOriginalPrice.setText(activity.getString(R.string.original_price)+" $19.99"+ activity.getString(R.string.annually));
            discount.setText(String.format("%d%% OFF", getDiscount("$14.99", "$19.99")));
        }

        // Created here, the Handler uses the looper of the calling thread, so setRemainderTime
        // changes the views on that thread rather than on the Timer's background thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                setRemainderTime();
                return true;
            }
        });

        // Refresh the countdown once per second on the handler's thread
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask(){
            @Override
            public void run() {
                mHandler.sendMessage(new Message());
            }
        };
        timer.schedule(timerTask, 0 ,1000);
        // Cancel also ends in a dismiss, so every way of closing the dialog stops the ticks.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                timer.cancel();
            }
        });
    }

    private void setRemainderTime(){
        // The end time is 86,400,000 ms after the stored start time.
        long endTime = getStartTime() + 24 * 60 * 60 * 1000;
        long differentTime = endTime - getCurrentTime();
        // Once the offer has expired nothing is written, so the label keeps its last value.
        if (getCurrentTime() <= endTime) {
            // The three values hold hours, minutes and seconds of the time left. For 3,723,000 ms:
            // 3,723,000 / 3,600,000 = 1, then 123,000 / 60,000 = 2, then 3,000 / 1,000 = 3, shown
            // as 01 : 02 : 03.
            long day = (differentTime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long hour = (differentTime % (1000 * 60 * 60)) / (1000 * 60);
            long minute = (differentTime % (1000 * 60)) / 1000;
            mRemainderTime.setText(String.format("%02d : %02d : %02d", day, hour, minute));
        }
    }

    private long getStartTime() {
        return MirrorApplication.getInstance().getSpecialOfferStartTime();
    }

    private long getCurrentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onReward() {
        // Records when the reward was granted; the reward listener is told later, in onADClose.
        MirrorApplication.getInstance().setRewardAdTime(System.currentTimeMillis());
        isReward = true;
    }

    @Override
    public void onVideoComplete() {}

    @Override
    public void onVideoCached() {}

    @Override
    public void onADLoad() {}

    @Override
    public void onADShow() {}

    @Override
    public void onADExpose() {}

    @Override
    public void onADClick() {}

    @Override
    public void onADClose() {
        if (isReward) {
            if (rewardListener != null) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                rewardListener.onReward();
            }
            isReward = false;
        }
        // Preloads the next rewarded ad whether or not a reward was earned, unless the activity
        // from the last startDialog has been destroyed; then it and its dialog are released.
        if (activity != null && activity.isDestroyed()) {
            activity = null;
            dialog = null;
        } else {
            RewardedADShower.shower = ExternalADManager.getInstance().loadRewardedAD(activity, ExternalADManager.PositionRewarded.Common);
        }
    }

    @Override
    public void onError(int code, String msg) {}
}
