/*
 * Shows a full-screen discount dialog with prices, a live 24-hour countdown, and buttons that log
 * analytics events and then open the shop, close the dialog or start a purchase restore. show7
 * builds the dialog. Then findViews, setupClicks and setupPrices must run in that order, because
 * each later step uses the views, tickHandler and static dialog set before it. setupPrices starts
 * a Timer whose background ticks are passed to tickHandler, so updateCountdown changes the views
 * on the handler's thread. The countdown is measured from the offer start time that show7 stores
 * in MirrorApplication, and dismissing the dialog cancels the timer.
 */
package app.promo;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import analytics.AnalyticsManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BlueReturnUserDialog extends PromoBase {
    private static BlueReturnUserDialog instance;
    private TextView learnMoreText;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;
    private TextView discountPriceText;
    private TextView originalPriceText;
    private Button payButton;
    private ImageView closeImage;
    private Handler tickHandler;
    private TextView restoreText;
    private TextView discountPercentText;
    /**
     * Static, and replaced on each show7. The click and dismiss handlers act on whichever dialog
     * is stored here when they run.
     */
    private static Dialog dialog;

    private BlueReturnUserDialog() {
    }

    /**
     * Fills the price views from discountSku and sku, or from fixed fallback prices, and then
     * starts the once-per-second countdown. It needs the views, tickHandler and the static dialog
     * to be set already.
     */
    private void setupPrices(Activity activity) {

        learnMoreText.setText(activity.getString(R.string.learn_more) + ">>");
        // setFlags replaces every paint flag, so anti-aliasing has to be switched on again on the
        // next line.
        learnMoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        learnMoreText.getPaint().setAntiAlias(true);
        // When discountSku is set, sku.price is read as well, so sku must be loaded whenever
        // discountSku is.
        if (PromoBase.discountSku != null) {
            discountPriceText.setText(PromoBase.discountSku.price);
            originalPriceText.setText(activity.getString(R.string.original_price) + " " + PromoBase.sku.price + activity.getString(R.string.upsell_2_expire_per_year));

            discountPercentText.setText(String.format("%d%% OFF", calcDiscountPercent(discountSku.price, PromoBase.sku.price)));
        } else {

            // With the fallback prices the badge reads 30% OFF: 1499/1999 rounds to 0.750, which
            // gives 7 tens, and 100 - 70 = 30.
            discountPriceText.setText("$14.99");
            originalPriceText.setText(activity.getString(R.string.original_price) + " $19.99" + activity.getString(R.string.upsell_2_expire_per_year));


            discountPercentText.setText(String.format("%d%% OFF", calcDiscountPercent("$14.99", "$19.99")));
        }

        // java.util.Timer runs its task on its own background thread, so the task only posts a
        // message and the views change in tickHandler's callback. A delay of 0 and a period of
        // 1000 ms give an immediate first tick and then one tick per second.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tickHandler.sendMessage(new Message());
            }
        }, 0, 1000);
        // cancel also ends in a dismiss, so every way of closing reaches this listener and stops
        // the timer thread from posting further ticks.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                timer.cancel();
            }
        });

    }

    public static BlueReturnUserDialog getInstance() {
        if (instance == null)
            instance = new BlueReturnUserDialog();
        return instance;
    }

    private void setupClicks(Activity activity) {

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ShopActivity from the activity passed to show7, then cancels the dialog,
                // which stops the countdown timer through the dismiss listener.
                AnalyticsManager.getInstance().logScreenEvent("blue_dialog_discount_for_return_user_202311", "", "pay");
                Intent shopIntent = new Intent(activity, ShopActivity.class);
                activity.startActivity(shopIntent);
                dialog.cancel();
            }
        });
        // Same outcome as the pay button; only the logged action differs.
        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().logScreenEvent("blue_dialog_discount_for_return_user_202311", "", "lean_more");
                Intent shopIntent = new Intent(activity, ShopActivity.class);
                activity.startActivity(shopIntent);
                dialog.cancel();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().logScreenEvent("blue_dialog_discount_for_return_user_202311", "", "close");
                dialog.cancel();
            }
        });
        // Starts a restore through PaymentManager and shows a toast, but leaves the dialog open.
        restoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().logScreenEvent("blue_dialog_discount_for_return_user_202311", "", "restore");
                PaymentManager.getInstance().restore(activity);
                Toast.makeText(dialog.getContext(), activity.getString(R.string.pay_start_restore_tip), Toast.LENGTH_LONG).show();
            }
        });


    }

    // shows the time left of the 24 hour offer, zeros once it has expired
    private void updateCountdown() {

        // Example: one second after show7, restTime is 86,400,000 - 1,000 = 86,399,000 ms, which
        // gives hour 23, min 59 and second 59.
        long firstShowTime = getStartTime();
        long expiredTime = firstShowTime + (1000 * 60 * 60 * 24);
        long restTime = expiredTime - now();
        if (now() > expiredTime) {
            hoursText.setText("00");
            secondsText.setText("00");
            minutesText.setText("00");

        } else {

            // Taking the rest modulo a day keeps hours within 0 to 23, and each smaller unit
            // divides the remainder left by the unit above it.
            long hour = restTime % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
            long min = restTime % (1000 * 60 * 60) / (1000 * 60);
            long second = restTime % (1000 * 60) / 1000;
            hoursText.setText(String.format("%02d", hour));
            minutesText.setText(String.format("%02d", min));
            secondsText.setText(String.format("%02d", second));
        }

    }




    private void findViews(Window window, Activity activity) {
        learnMoreText = (TextView) window.findViewById(R.id.tv_learn_more_blue);
        hoursText = (TextView) window.findViewById(R.id.tv_hours);
        secondsText = (TextView) window.findViewById(R.id.tv_second);
        minutesText = (TextView) window.findViewById(R.id.tv_minutes);

        discountPriceText = (TextView) window.findViewById(R.id.tv_new_price_blue);
        originalPriceText = (TextView) window.findViewById(R.id.tv_original_price_blue);
        payButton = (Button) window.findViewById(R.id.btn_getHalfPrice_blue);
        closeImage = (ImageView) window.findViewById(R.id.image_close_blue);
        discountPercentText = (TextView) window.findViewById(R.id.tv_discount_percent_blue);
        restoreText = (TextView) window.findViewById(R.id.tv_restore);

    }

    public void show7(Activity activity) {

        dialog = new AlertDialog.Builder(activity, R.style.DeviceDetailDialog).create();
        // show() runs before the window is configured, because AlertDialog sets up its own content
        // on its first show and the setContentView below then replaces it.
        dialog.show();
        dialog.setCancelable(true);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_promo_return_user_blue_08u);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.background_status_bar));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (Build.VERSION.SDK_INT > 28)
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            // The handler belongs to the thread running show7, so its messages are handled only
            // after show7 returns, by which time the offer start time below has been stored.
            tickHandler=new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    updateCountdown();
                    return true;
                }
            });
            params.dimAmount = 0.35f;
            window.setAttributes(params);
            findViews(window, activity);
            setupClicks(activity);
            setupPrices(activity);
        }
        AnalyticsManager.getInstance().logClassName("blue_dialog_discount_for_return_user_202311");
        MirrorApplication.getInstance().setSpDialogShown(true);
        // Overwrites the offer start time on every show, so the 24-hour countdown restarts from
        // now. YellowReturnUserDialog writes and reads the same stored value.
        MirrorApplication.getInstance().setSpecialOfferStartTime(System.currentTimeMillis());
    }



    private long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private long getStartTime() {

        return MirrorApplication.getInstance().getSpecialOfferStartTime();

    }

}
