/*
 * Shows a full-screen return-user discount dialog with prices, a 24-hour countdown, and buttons
 * that open the shop, close the dialog or start a rewarded ad. show6 builds a new dialog on each
 * call and stores the activity and listeners; findViews, setupClicks and bindPrices then run in
 * that order, since each uses what the earlier one set. bindPrices starts a Timer whose background
 * ticks reach tickHandler, so updateCountdown changes the text on the handler's thread until the
 * dialog is dismissed. The watch-ad click registers this object with AdController; onAdTimeout
 * then marks a reward pending, and onADClose delivers it and loads the next rewarded ad.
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
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import ad.AdController;
import ad.AdStateListener;

import analytics.AnalyticsManager;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class YellowReturnUserDialog extends PromoBase implements AdStateListener {
    private static YellowReturnUserDialog instance;
    private static AdController adController;
    private RewardListener rewardListener;
    private Activity activity;
    /**
     * Replaced by every show6; the click handlers and onADClose act on the latest one.
     */
    private Dialog dialog;
    private boolean cancelable;

    /**
     * Set only by showWithCloseListener and never cleared, so later show6 calls reuse it.
     */
    private CloseListener closeListener;
    private ImageView closeImage;
    private TextView countdownText;
    private TextView titleText;
    private TextView learnMoreText;
    private TextView discountPriceText;
    private TextView originalPriceText;
    private TextView footnoteText;
    private TextView subtitleText;
    private TextView discountPercentText;
    private Button shopButton;
    private boolean rewardPending = false;



    private Handler tickHandler;

    private YellowReturnUserDialog() {
    }

    /**
     * Needs the activity and dialog set by show6 and the views from findViews. When discountSku is
     * set, sku.price is read too, so sku must be loaded as well; the fallback prices give 30% OFF.
     */
    private void bindPrices() {
        if (PromoBase.discountSku != null) {
            discountPriceText.setText(PromoBase.discountSku.price);
            originalPriceText.setText(activity.getString(R.string.original_price) + " " + PromoBase.sku.price + activity.getString(R.string.upsell_2_expire_per_year));


            discountPercentText.setText(String.format("%d%% OFF", calcDiscountPercent(PromoBase.discountSku.price, PromoBase.sku.price)));
        } else {
            //pls note hardcode!

            discountPriceText.setText("$14.99");
            originalPriceText.setText(activity.getString(R.string.original_price) + " $19.99" + activity.getString(R.string.upsell_2_expire_per_year));

            discountPercentText.setText(String.format("%d%% OFF", calcDiscountPercent("$14.99", "$19.99")));
        }
        // The handler belongs to the thread calling show6, so ticks are handled after show6
        // returns, by which time the offer start time has been stored.
        tickHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                updateCountdown();
                return true;
            }
        });
        // The dismiss listener is attached before the timer is scheduled, so any later dismiss,
        // cancel included, cancels the timer and stops further posts.
        final Timer timer = new Timer();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                timer.cancel();
            }
        });
        // The first tick comes at once and then one every 1000 ms on the Timer's own thread, which
        // only posts a message.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tickHandler.sendMessage(new Message());
            }
        }, 0, 1000);

    }

    public static YellowReturnUserDialog getInstance() {
        if (instance == null)
            instance = new YellowReturnUserDialog();
        return instance;
    }

    /**
     * Every handler closes the dialog with cancel, so closeListener runs for all four; the shop
     * button is the only one that logs no analytics event.
     */
    private void setupClicks(Activity activity) {

        subtitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subtitle is set GONE in findViews, so this runs only if that view is shown
                // again. It registers this dialog as the ad listener before cancelling.
                adController = AdController.instance;
                adController.loadAd(activity, YellowReturnUserDialog.this);
                dialog.cancel();
                AnalyticsManager.getInstance().logScreenEvent("yellow_dialog_discount_for_return_user_202311", "", "watchads");
            }
        });

        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent shopIntent = new Intent(activity, ShopActivity.class);
                activity.startActivity(shopIntent);
                YellowReturnUserDialog.this.dialog.cancel();
                AnalyticsManager.getInstance().logScreenEvent("yellow_dialog_discount_for_return_user_202311", "", "lean_more");
            }
        });
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shopIntent = new Intent(activity, ShopActivity.class);
                activity.startActivity(shopIntent);
                dialog.cancel();
            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                YellowReturnUserDialog.this.dialog.cancel();
                AnalyticsManager.getInstance().logScreenEvent("yellow_dialog_discount_for_return_user_202311", "", "close");
            }
        });


    }

    // shows the time left of the 24 hour offer
    private void updateCountdown() {

        long firstShowTime = getStartTime();
        long expiredTime = firstShowTime + (1000 * 60 * 60 * 24);
        long restTime = expiredTime - now();
        // Once the 24 hours have passed nothing is written, so the text keeps its last value.
        if (now() <= expiredTime) {
            // Example: with 3,723,000 ms left this gives hour 1, min 2 and second 3, shown as 01 :
            // 02 : 03.
            long hour = restTime % (1000 * 60 * 60 * 24) / (1000 * 60 * 60);
            long min = restTime % (1000 * 60 * 60) / (1000 * 60);
            long second = restTime % (1000 * 60) / 1000;
            countdownText.setText(String.format("%02d : %02d : %02d", hour, min, second));

        }

    }

    /**
     * setFlags replaces every paint flag, so anti-aliasing is switched on again afterwards.
     */
    private void underlineText(TextView textView) {
        TextPaint paint = textView.getPaint();
        paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        paint.setAntiAlias(true);
    }

    /**
     * Must run after setContentView in show6. The title uses INVISIBLE and keeps its space, while
     * the footnote and the watch-ad subtitle use GONE and take up none.
     */
    private void findViews(Window window) {
        countdownText = (TextView) window.findViewById(R.id.tv_countdown_time);
        shopButton = (Button) window.findViewById(R.id.btn_getHalfPrice_return_user);

        discountPriceText = (TextView) window.findViewById(R.id.tv_new_price);
        originalPriceText = (TextView) window.findViewById(R.id.tv_original_price);
        learnMoreText = (TextView) window.findViewById(R.id.tv_learn_more_return_user);
        subtitleText = (TextView) window.findViewById(R.id.tv_subtitle1);
        footnoteText = (TextView) window.findViewById(R.id.tv_subtitle2);
        closeImage = (ImageView) window.findViewById(R.id.image_close_return_user);
        discountPercentText = (TextView) window.findViewById(R.id.tv_discount_percent_return_user);
        titleText = (TextView) window.findViewById(R.id.tv_title);
        underlineText(learnMoreText);
        underlineText(subtitleText);


        footnoteText.setVisibility(View.GONE);
        subtitleText.setVisibility(View.GONE);
        titleText.setVisibility(View.INVISIBLE);
    }
    /**
     * Counts the timeout as a reward: it stores the time as the reward ad time and leaves the
     * reward pending for onADClose.
     */
    @Override
    public void onAdTimeout() {
        MirrorApplication application = MirrorApplication.getInstance();
        application.setRewardAdTime(System.currentTimeMillis());
        rewardPending = true;
    }

    /**
     * Unlike YellowPromoDialog.show5 there is no showing guard, so each call builds a new dialog
     * and replaces the stored one. A null feedbackListener keeps the previous reward listener.
     */
    public void show6(Activity activity, boolean cancelable, RewardListener feedbackListener) {
        if (feedbackListener != null) this.rewardListener = feedbackListener;
        this.cancelable = cancelable;
        this.activity = activity;

        dialog = new AlertDialog.Builder(activity).create();
        // Shown before the window is set up, because AlertDialog installs its own content on its
        // first show and setContentView below replaces it.
        dialog.show();
        dialog.setCancelable(cancelable);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_promo_return_user_08u);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.background_status_bar));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            window.setBackgroundDrawable(activity.getDrawable(R.color.border_dialog_content));
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (Build.VERSION.SDK_INT > 28)
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            params.dimAmount = 0.35f;
            window.setAttributes(params);
            findViews(window);
            setupClicks(activity);
            bindPrices();
        }
        // cancel() invokes this listener before dismissing; the plain dismiss in onADClose does
        // not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (closeListener != null) closeListener.onClose();

            }
        });
        AnalyticsManager.getInstance().logClassName("yellow_dialog_discount_for_return_user_202311");
        MirrorApplication.getInstance().setSpDialogShown(true);
        // Restarts the 24-hour countdown base on each show; BlueReturnUserDialog reads and writes
        // the same stored value.
        MirrorApplication.getInstance().setSpecialOfferStartTime(System.currentTimeMillis());
    }

    public void showWithCloseListener(Activity activity, boolean cancelable, RewardListener feedbackListener, CloseListener closeListener) {
        this.closeListener = closeListener;
        this.show6(activity, cancelable, feedbackListener);
    }


    @Override
    public void onAdError(int i, String s) {

    }

    @Override
    public void onADShow() {

    }

    @Override
    public void onADLoad() {

    }

    @Override
    public void onADClick() {

    }

    /**
     * After a watch-ad click the dialog has already been cancelled, so the isShowing check skips
     * the dismiss and only onRewarded runs. The pending flag is cleared even without a reward
     * listener, and the next rewarded ad is loaded on every close.
     */
    @Override
    public void onADClose() {

        if (rewardPending) {
            if (rewardListener != null) {
                if (dialog != null)
                    if (dialog.isShowing())
                        dialog.dismiss();
                rewardListener.onRewarded();
            }
            rewardPending = false;
        }
        AdController.instance = ExternalADManager.getInstance().loadRewardedWithContext(activity, ExternalADManager.PositionRewarded.Common);
    }

    @Override
    public void onVideoCached() {
    }

    private long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private long getStartTime() {

        return MirrorApplication.getInstance().getSpecialOfferStartTime();

    }
}
