/*
 * Shows a full-screen special-offer dialog for the discounted yearly product through one shared
 * instance, with buttons to buy, restore purchases, open the shop and close. startDialog shows the
 * dialog, creates a Handler and sizes the window, then runs viewInit, listenerInit and dataInit in
 * that order. dataInit fills in the prices and starts a one-second Timer that posts to the
 * Handler, which redraws the hours, minutes and seconds left until 24 hours after the start time
 * saved in the application object. The dialog is kept in a static field so stopDialog can close it
 * from outside.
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
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class LimitedTimePriceAdDialog extends BaseBuyAdDialog {

    /**
     * Created lazily by getInstance; the private constructor makes this the only instance handed
     * out.
     */
    private static LimitedTimePriceAdDialog instance;
    private TextView mHour, mSecond, mMin;
    private TextView mMorePricing;
    private TextView mPrice;
    private TextView mOriginalPrice;
    private Button mBuy;
    private TextView mRestore;
    private ImageView cancel;
    private Handler handler;
    private TextView discount;

    /**
     * Static, so stopDialog and the click handlers act on whichever dialog the latest startDialog
     * created.
     */
    private static Dialog dialog;
    public static final String EVENT_PAGE = "blue_dialog_discount_for_return_user_202311";
    public static final String EVENT_PAY = "pay";
    public static final String EVENT_VIEW_MORE = "viewmore";
    public static final String EVENT_RESTORE = "restore";
    public static final String EVENT_CLOSE = "close";

    public static LimitedTimePriceAdDialog getInstance() {
        if (instance == null) {
            instance = new LimitedTimePriceAdDialog();
        }
        return instance;
    }

    private LimitedTimePriceAdDialog() {

    }

    public void startDialog(Activity activity) {
        // The dialog is shown before its window content is set, so the AlertDialog's own layout,
        // installed on first show, does not replace the custom one.
        dialog  = new AlertDialog.Builder(activity, R.style.common_AppTheme).create();
        dialog.show();
        dialog.setCancelable(true);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_limited_time_price_dialog);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_gray));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wl =  window.getAttributes();
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            wl.height = WindowManager.LayoutParams.MATCH_PARENT;
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                wl.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }

            // Bound to the looper of the thread calling startDialog, so Timer ticks are handled
            // there. It must exist before dataInit starts the timer, which sends to it.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    setRemainderTime();
                    return true;
                }
            });
            wl.dimAmount = 0.35f;
            window.setAttributes(wl);

            // Both later steps use views found by viewInit, and if the window is null none of them
            // run.
            viewInit(window,activity);
            listenerInit(activity);
            dataInit(activity);
        }
        NeroAnalyticsManager.getInstance().sendPageShowEvent(LimitedTimePriceAdDialog.class.toString());
        MirrorApplication.getInstance().setSpDialogShown(true);
        // Sets the countdown base to now, so each call restarts the 24-hour window. Ticks queued
        // to the handler on the calling thread are processed only after this method returns.
        MirrorApplication.getInstance().setSpecialOfferStartTime(System.currentTimeMillis());
    }

    private void viewInit(Window window, Activity activity) {
        mMorePricing = window.findViewById(R.id.limited_time_more_pricing);
        mHour = window.findViewById(R.id.limited_time_hour);
        mSecond = window.findViewById(R.id.limited_time_second);
        mMin = window.findViewById(R.id.limited_time_min);
        mPrice = window.findViewById(R.id.limited_time_price);
        mOriginalPrice = window.findViewById(R.id.limited_time_dialog_yearly);
        mBuy = window.findViewById(R.id.limited_time_dialog_button);
        cancel = window.findViewById(R.id.limited_time_close);
        discount = window.findViewById(R.id.sp_discount);
        mRestore = window.findViewById(R.id.limited_time_restore);

    }

    private void listenerInit(Activity activity) {
        // Unlike the shop and close buttons, buy and restore leave the dialog open.
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_PAY);
                PaymentManager.getInstance().buyProduct(activity, skuYearlySpecialOffer);
            }
        });

        mMorePricing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_VIEW_MORE);
                Intent intent = new Intent(activity, ShopActivity.class);
                activity.startActivity(intent);
                dialog.cancel();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_CLOSE);
                dialog.cancel();
            }
        });

        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(EVENT_PAGE, "", EVENT_RESTORE);
                PaymentManager.getInstance().restore(activity);
                // The toast appears as soon as the restore call returns and uses the dialog's
                // context.
                Toast.makeText(dialog.getContext(), activity.getString(R.string.restoring), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void dataInit(Activity activity) {

        mMorePricing.setText(activity.getString(R.string.more_pricing) + ">>");
        mMorePricing.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mMorePricing.getPaint().setAntiAlias(true);

        // With a loaded special offer, the regular yearly product must also be set, since its
        // price is read; otherwise fixed fallback amounts are shown.
        if (skuYearlySpecialOffer != null) {
            mPrice.setText(skuYearlySpecialOffer.price);
            mOriginalPrice.setText(activity.getString(R.string.original_price) + " " + skuYearly.price + activity.getString(R.string.annually));
            discount.setText(String.format("%d%% OFF", getDiscount(skuYearlySpecialOffer.price, skuYearly.price)));
        } else {
            mPrice.setText("$14.99");
            mOriginalPrice.setText(activity.getString(R.string.original_price) + " $19.99" + activity.getString(R.string.annually));
            discount.setText(String.format("%d%% OFF", getDiscount("$14.99", "$19.99")));
        }

        // Refresh the countdown once per second on the handler's thread
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask(){
            @Override
            public void run() {
                handler.sendMessage(new Message());
            }
        };
        timer.schedule(timerTask, 0 ,1000);
        // Cancel ends in a dismiss too, so every way of closing stops the one-second ticks.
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
        // Past the end, all three fields show 00. Otherwise the remaining milliseconds are split,
        // for example 45,296,000 ms gives 12, then 2,096,000 / 60,000 = 34, then 56,000 / 1,000 =
        // 56.
        if (getCurrentTime() > endTime) {
            mHour.setText("00");
            mSecond.setText("00");
            mMin.setText("00");
        } else {
            // day holds hours, hour holds minutes and minute holds seconds, and each goes to the
            // matching field below.
            long day = (differentTime % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            long hour = (differentTime % (1000 * 60 * 60)) / (1000 * 60);
            long minute = (differentTime % (1000 * 60)) / 1000;
            mHour.setText(String.format("%02d", day));
            mMin.setText(String.format("%02d", hour));
            mSecond.setText(String.format("%02d", minute));
        }
    }

    private long getStartTime() {
        return MirrorApplication.getInstance().getSpecialOfferStartTime();
    }

    private long getCurrentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Does nothing until a startDialog call has created a dialog; otherwise it cancels the latest
     * one, and the dismiss that follows stops its timer.
     */
    public void stopDialog() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

}
