/*
 * Shows a singleton full-screen promo dialog whose views open the shop or close it, and delivers a
 * reward when a rewarded ad closes. show5 builds the dialog, does nothing while one is already
 * showing, stores the activity and listeners, and lets setupViews wire the views. Closing through
 * cancel fires the close listener, while the rewarded path in onADClose uses dismiss, so only
 * onRewarded runs there. onAdTimeout marks the reward pending, and onADClose delivers it, clears
 * the flag and loads the next rewarded ad into AdController.instance.
 */
package app.promo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import ad.AdController;
import ad.AdStateListener;

import analytics.AnalyticsManager;

public class YellowPromoDialog extends PromoBase implements AdStateListener {
    private static YellowPromoDialog instance;
    private RewardListener rewardListener;
    private Activity activity;
    private Dialog dialog;
    private boolean cancelable;
    /**
     * Set only by showWithCloseListener and never cleared, so a later plain show5 still calls the
     * last listener set.
     */
    private CloseListener closeListener;
    /**
     * Set by onAdTimeout and cleared in onADClose, whether or not a reward listener was there to
     * receive the reward.
     */
    private boolean rewardPending = false;
    String dialogTag = "promotion_dialog_yellow_2023";
    /**
     * Stops show5 from opening a second dialog. dismissDialog and a rewarded close clear it.
     */
    boolean showing = false;
    private YellowPromoDialog() {
    }

    /**
     * Clears showing first, so show5 may open a new dialog even from inside the close callback
     * that cancel triggers.
     */
    private void dismissDialog() {
        showing = false;
        if (dialog != null) {
            dialog.cancel();
        }
    }


    public static YellowPromoDialog getInstance() {
        if (instance == null)
            instance = new YellowPromoDialog();
        return instance;
    }


    /**
     * Wires the learn-more, shop and close views, each of which goes through dismissDialog and so
     * fires the close listener. It then fills in the original price and hides the discount views.
     */
    private void setupViews(Window window, Activity activity) {

        TextView learnMoreText = (TextView) window.findViewById(R.id.tv_learn_more);
        learnMoreText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        learnMoreText.getPaint().setAntiAlias(true);
        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YellowPromoDialog.this.dismissDialog();
                activity.startActivity(new Intent(activity, ShopActivity.class));
                AnalyticsManager.getInstance().logScreenEvent(dialogTag, "", "lean_more");
            }
        });
        // Unlike the other two views, the shop button logs no analytics event.
        Button shopButton = (Button) window.findViewById(R.id.btn_shop);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YellowPromoDialog.this.dismissDialog();
                Intent shopIntent = new Intent(activity, ShopActivity.class);
                activity.startActivity(shopIntent);
            }
        });
        window.findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YellowPromoDialog.this.dismissDialog();
                AnalyticsManager.getInstance().logScreenEvent(dialogTag, "", "close");
            }
        });


        TextView originPrice = (TextView) window.findViewById(R.id.tv_original);

        if (PromoBase.sku != null) {
            originPrice.setText(PromoBase.sku.price);
            String promoPriceString = PromoBase.sku.price;
            // parses the numeric part of the price; the results are not used
            for (int i = 0; i < promoPriceString.length(); i++) {
                if (promoPriceString.charAt(i) >= '0' && promoPriceString.charAt(i) <= '9') {
                    try {
                        double promoPriceValue = Double.valueOf(promoPriceString.substring(i));
                        String prefix = promoPriceString.substring(0, i + 1);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            }


        } else {
            // no SKU loaded, fall back to a default price
            originPrice.setText("$19.99");


        }
        TextView discountPercentText = (TextView) window.findViewById(R.id.tv_discount_percent);
        Button getHalfPriceButton = (Button) window.findViewById(R.id.btn_getHalfPrice);


        // These three views stay hidden whatever state the SKU is in.
        discountPercentText.setVisibility(View.GONE);
        getHalfPriceButton.setVisibility(View.GONE);
        window.findViewById(R.id.iv_significant).setVisibility(View.GONE);
    }
    /**
     * Treats the timeout as an earned reward: it stores the current time as the reward ad time and
     * marks the reward as pending for onADClose.
     */
    @Override
    public void onAdTimeout() {
        MirrorApplication application = MirrorApplication.getInstance();
        application.setRewardAdTime(System.currentTimeMillis());
        rewardPending = true;
    }

    /**
     * Each accepted call replaces the stored activity, cancelable flag and dialog. When
     * feedbackListener is null, the previous reward listener is kept.
     */
    public void show5(Activity activity, boolean cancelable, RewardListener feedbackListener) {

        if(showing){
            return;
        }
        showing = true;
        if (feedbackListener != null) this.rewardListener = feedbackListener;
        this.cancelable = cancelable;
        this.activity = activity;

        dialog = new AlertDialog.Builder(activity, R.style.DeviceDetailDialog).create();
        dialog.show();
        dialog.setCancelable(cancelable);
        PaymentManager.getInstance().init(dialog.getContext());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_promo_upsell2_08u);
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

            // The views are wired only when a window exists; the cancel listener and the analytics
            // call below run either way.
            setupViews(window, activity);
        }
        // cancel() calls this listener before dismissing, so a close through dismissDialog, or a
        // back press while cancelable, reports onClose; dismiss() does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (closeListener != null) closeListener.onClose();

            }
        });
        AnalyticsManager.getInstance().logClassName(dialogTag);
    }

    /**
     * Stores closeListener before calling show5, so it is in place even when show5 returns early
     * because a dialog is already showing.
     */
    public void showWithCloseListener(Activity activity, boolean cancelable, RewardListener feedbackListener, CloseListener closeListener) {
        this.closeListener = closeListener;
        this.show5(activity, cancelable, feedbackListener);
    }

    /**
     * Closes the dialog the same way the close button does, going through dismissDialog and firing
     * the close listener; it does nothing while no dialog has been created.
     */
    public void dismiss() {

        if (dialog != null)
            dismissDialog();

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
     * Delivers a pending reward. The dialog is dismissed rather than cancelled, so the close
     * listener stays silent and only onRewarded runs. The flag is cleared even when there is no
     * reward listener.
     */
    @Override
    public void onADClose() {
        if (rewardPending) {
            if (rewardListener != null) {
                if (dialog != null)
                    if (dialog.isShowing()) {
                        // This path bypasses dismissDialog, so showing has to be cleared here.
                        showing = false;
                        dialog.dismiss();
                    }
                rewardListener.onRewarded();
            }
            rewardPending = false;
        }
        AdController.instance = ExternalADManager.getInstance().loadRewardedWithContext(activity, ExternalADManager.PositionRewarded.Common);
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onAdError(int i, String s) {

    }
}
