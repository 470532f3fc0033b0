/*
 * Shows a full-screen purchase dialog offering two plans, priced from the SKU data in
 * PurchaseBase's static fields. show builds the dialog only when hasSkus is not false and sizes
 * its window. It then calls setupViews to fill prices, titles, links and plan selection, picks the
 * analytics campaign, and observes the ad-removal purchase state so that a completed purchase
 * closes the dialog. Cancelling leads to dismissal, whose listener removes that observer. One
 * shared instance comes from getInstance, and dismiss clears it so the next getInstance call
 * builds a fresh one.
 */
package app.purchase;

import analytics.AnalyticsManager;
import app.util.UiUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.BusinessMemberActivity;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.RenewTermsActivity;
import com.obtazo.swiftlink.mirror.activity.ServiceAgreementActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import org.apache.log4j.Logger;

public class BuyAdDialog extends PurchaseBase {
    /**
     * Shared instance, created by getInstance and cleared by dismiss.
     */
    private static BuyAdDialog instance;
    /**
     * The dialog built by the latest show call; null before the first show and after dismiss.
     */
    public Dialog dialog;
    /**
     * Campaign tag sent with analytics events and buyProduct calls. show overwrites it on every
     * call, based on first-show and onboarding state.
     */
    private String campaign = "2024_winter_after_launch";
    private ConstraintLayout planOneCard;
    private ConstraintLayout planTwoCard;

    private ImageView planOneCheck;
    private ImageView planTwoCheck;

    /**
     * Chooses what the buy button purchases: true means yearlySku, false means weeklySku. The plan
     * cards' click listeners set it.
     */
    public boolean planOneSelected = true;

    /**
     * Registered with observeForever in show and removed in the dismiss listener. When the
     * purchase state becomes true, it cancels a showing dialog, which in turn dismisses it.
     */
    private Observer<Boolean> hasBoughtObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean hasBought) {
            handleHasBought(hasBought);
        }

        public void handleHasBought(Boolean hasBought) {
            if (hasBought) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        }
    };
    private TextView planOneTitle;
    private TextView planTwoTitle;

    private BuyAdDialog() {
    }

    /**
     * When isChinaBuild is false, the labels take the SKU prices with a ￥ prefix, falling back to
     * the defaults if yearlySku is null. When it is true, they show fixed dollar amounts.
     */
    private void updatePrices(Window window, Activity activity) {
        String productPriceOne = "￥76.9";
        String productPriceTwo = "￥9.9";
        if (!MirrorApplication.getInstance().isChinaBuild()) {
            // For a SKU price string of 12.00, the label reads ￥12.00.
            productPriceOne = yearlySku == null ? productPriceOne : ("￥" + (yearlySku).price);
            productPriceTwo = yearlySku == null ? productPriceTwo : ("￥" + (weeklySku).price);
        } else {
            productPriceOne = "$19.99";
            productPriceTwo = "$3.99";
        }
        ((TextView)window.findViewById(R.id.prices_plan_one)).setText(productPriceOne);
        ((TextView)window.findViewById(R.id.prices_plan_two)).setText(productPriceTwo);

    }

    /**
     * Creates the instance on the first call and again after dismiss has cleared it.
     */
    public static BuyAdDialog getInstance() {
        if (instance == null) {
            instance = new BuyAdDialog();
        }
        return instance;
    }
        private  Logger logger = Logger.getLogger("BuyAdDialogNew");

    private CheckBox termsCheckBox;

    /**
     * One listener serves the close, buy, restore, details, terms and privacy views. setupViews
     * attaches it, and the clicked view's id picks the action.
     */
    private View.OnClickListener createClickListener(Window window, Activity activity, FragmentManager manager) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // cancel runs the cancel listener, which dismisses the dialog and so
                    // unregisters the purchase observer.
                    case R.id.payment_close:
                        dialog.cancel();
                        AnalyticsManager.getInstance().logScreenEvent(campaign, "", "close_to_trial");
                        break;
                    case R.id.payment_buy:
                        AnalyticsManager.getInstance().logScreenEvent(campaign, "", "pay");
                        // Yearly is bought only when plan one is chosen and its SKU is loaded.
                        // Otherwise the weekly SKU is bought if it is loaded, so a missing yearly
                        // SKU falls back to weekly. With neither SKU loaded, the click only logs
                        // the event.
                        if (planOneSelected && yearlySku != null) {
                            PaymentManager.getInstance().buyProduct(activity, yearlySku, campaign);
                        } else if (weeklySku != null) {
                            PaymentManager.getInstance().buyProduct(activity, weeklySku, campaign);
                        }
                        break;
                    case R.id.payment_restore:
                        PaymentManager.getInstance().restore(activity, true);
                        AnalyticsManager.getInstance().logScreenEvent(campaign, "restore", "restore");
                        break;
                    case R.id.check_support:
                        activity.startActivity(new Intent(activity, BusinessMemberActivity.class));
                        break;
                    case R.id.term_link:
                         activity.startActivity(new Intent(activity, TermsActivity.class));
                         AnalyticsManager.getInstance().logScreenEvent(campaign, "terms", "terms");
                        break;
                    case R.id.privacy_link:
                         activity.startActivity(new Intent(activity, PrivacyActivity.class));
                         AnalyticsManager.getInstance().logScreenEvent(campaign, "privacy", "privacy");
                        break;
                }

            }
        };
    }

    /**
     * Binds every view in the dialog's layout. dialog must already be set, because this installs
     * its key, cancel and dismiss listeners. It ends by filling in the prices and counting a show.
     */
    private void setupViews(Window window, Activity activity, FragmentManager manager) {
        planOneTitle =  ((TextView)window.findViewById(R.id.title_plan_one));
        planTwoTitle = ((TextView)window.findViewById(R.id.title_plan_two));
        if (!MirrorApplication.getInstance().isChinaBuild()) {
            // Titles come from the SKU product names, with fixed text used when a SKU or its name
            // is missing. When isChinaBuild is true, the layout's own titles stay.
            planOneTitle.setText(yearlySku == null || TextUtils.isEmpty(yearlySku.productName) ? "365天" : yearlySku.productName);
            planTwoTitle.setText(weeklySku == null || TextUtils.isEmpty(weeklySku.productName) ? "7天" : weeklySku.productName);
        }

        View.OnClickListener l = createClickListener(window, activity, manager);

        TextView termLink = window.findViewById(R.id.term_link);
        TextView privacyLink = window.findViewById(R.id.privacy_link);

        View closeBtn = window.findViewById(R.id.payment_close);

        closeBtn.setOnClickListener(l);
        window.findViewById(R.id.payment_buy).setOnClickListener(l);


        TextView purchaseLink = ((TextView)window.findViewById(R.id.payment_restore));
        UiUtil.setUnderline(purchaseLink, activity.getString(R.string.restore_btn));
        purchaseLink.getPaint().setAntiAlias(true);
        purchaseLink.setOnClickListener(l);

        final TextView endsWith = window.findViewById(R.id.plan_notice);
        UiUtil.setBraceColor(endsWith, MirrorApplication.getInstance().getString(R.string.plan_desc_ends_with_now), MirrorApplication.getInstance().getColor(R.color.button_green));


        TextView businessMember = window.findViewById(R.id.check_support);
        UiUtil.setUnderline(businessMember, activity.getString(R.string.view_details));
        businessMember.getPaint().setAntiAlias(true);
        businessMember.setOnClickListener(l);

        UiUtil.setUnderline(termLink, activity.getString(R.string.guide_terms));
        termLink.getPaint().setAntiAlias(true);
        termLink.setOnClickListener(l);

        UiUtil.setUnderline(privacyLink, activity.getString(R.string.guide_privacy));
        privacyLink.getPaint().setAntiAlias(true);
        privacyLink.setOnClickListener(l);

        // Pads the root by the system bar insets, because the window is sized to fill the whole
        // screen.
        applyInsetsListener(window, R.id.buy_ad_root);

        window.findViewById(R.id.check_box_block).setVisibility(View.GONE);


        planOneCard = (ConstraintLayout) window.findViewById(R.id.constraintLayout_plan_one);
        planTwoCard = (ConstraintLayout) window.findViewById(R.id.constraintLayout_plan_two);

        planOneCheck = (ImageView) window.findViewById(R.id.imageView_checked_plan_one);
        planTwoCheck = (ImageView) window.findViewById(R.id.imageView_checked_plan_two);

        planOneCard.setClickable(true);
        planTwoCard.setClickable(true);

        // Card and check selection are toggled together so their selected states stay in step, and
        // planOneSelected records the choice for the buy button.
        planOneCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planOneCard.setSelected(true);
                planTwoCard.setSelected(false);
                planOneCheck.setSelected(true);
                planTwoCheck.setSelected(false);
                planOneSelected = true;
            }
        });
        planTwoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                planOneCard.setSelected(false);
                planTwoCard.setSelected(true);
                planOneCheck.setSelected(false);
                planTwoCheck.setSelected(true);
                planOneSelected = false;
            }
        });
        // Plan one's card starts out selected each time the views are set up.
        planOneCard.setSelected(true);


        window.findViewById(R.id.recycler_buy_ads_item).setVisibility(View.GONE);
        // The terms and privacy links show only when isChinaBuild is true; the details link shows
        // only when it is false.
        privacyLink.setVisibility(MirrorApplication.getInstance().isChinaBuild() ? View.VISIBLE : View.GONE);
        termLink.setVisibility(MirrorApplication.getInstance().isChinaBuild() ? View.VISIBLE : View.GONE);
        businessMember.setVisibility(!MirrorApplication.getInstance().isChinaBuild() ? View.VISIBLE : View.GONE);

        termsCheckBox = (CheckBox)window.findViewById(R.id.check_box);

        // The back key cancels the dialog and logs the close. Returning false leaves the key for
        // the dialog's own handling as well.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    AnalyticsManager.getInstance().logScreenEvent(campaign, "", "close_to_trial");
                }
                return false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        // Any dismissal of the dialog ends here, so the observer registered in show is removed
        // whichever way the dialog closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PaymentManager.getInstance().hasBoughtADRemove().removeObserver(hasBoughtObserver);
            }
        });

        TextView agreementText = window.findViewById(R.id.agreement_text);
        String originalString = agreementText.getText().toString();
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(originalString);

        // The first pair of 《》 brackets, or of [] when there is no 《, becomes a link to the
        // service agreement, with the brackets included through the +1 end. In "Read 《A》 and 《B》"
        // that span covers 《A》.
        int startNameIndex = originalString.indexOf("《");
        int endNameIndex = originalString.indexOf("》");
        if (startNameIndex == -1) {
            startNameIndex = originalString.indexOf("[");
            endNameIndex = originalString.indexOf("]");
        }
        if (startNameIndex != -1)
        {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(activity, ServiceAgreementActivity.class);
                    activity.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(activity.getResources().getColor(R.color.primary));
                }

            }, startNameIndex, endNameIndex+1, 0);
        }

        // The last pair gets the renewal-terms link. Text with a single pair therefore gets both
        // spans over the same range.
        int startRenewTermsIndex = originalString.lastIndexOf("《");
        int endRenewTermsIndex = originalString.lastIndexOf("》");
        if (startRenewTermsIndex == -1) {
            startRenewTermsIndex = originalString.lastIndexOf("[");
            endRenewTermsIndex = originalString.lastIndexOf("]");
        }
        if (startRenewTermsIndex != -1)
        {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(activity, RenewTermsActivity.class);
                    activity.startActivity(intent);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(activity.getResources().getColor(R.color.primary));
                }

            }, startRenewTermsIndex, endRenewTermsIndex+1, 0);

        }
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        agreementText.setText(spannableString, TextView.BufferType.SPANNABLE);
        updatePrices(window, activity);

        // Counts each setup of the views; show also counts through incrementDialogShowTimes just
        // before the dialog appears.
        MirrorApplication.getInstance().incrementShowTimes();

        TextView tvTrialTip = window.findViewById(R.id.tv_trial_tip);

        if (!MirrorApplication.getInstance().isChinaBuild()) {
            tvTrialTip.setVisibility(View.GONE);
        } else {
            // Replaces the [PRODUCT_NAME] placeholder in the tip with the app name. When
            // isChinaBuild is false, the tip is hidden instead.
            tvTrialTip.setText(activity.getString(R.string.new_feature_tip).replace("[PRODUCT_NAME]", activity.getString(R.string.app_name)));
        }

        window.findViewById(R.id.agreement_layout).setVisibility(View.GONE);
    }

    /**
     * The guard rejects only hasSkus equal to Boolean.FALSE, so a null value also passes. The
     * dialog is shown before its content view is set, and setupViews then fills it.
     */
    public void show(Activity activity, FragmentManager manager) {
        super.onAttach(activity);
        logger.info("startDialog");
        if (!Boolean.FALSE.equals(hasSkus.getValue())) {
            dialog = new AlertDialog.Builder(activity, R.style.BaseDialog).create();
            if (dialog.isShowing()) {
                //if Dialog is showing,do nothing
                return;
            } else {
                MirrorApplication.getInstance().incrementDialogShowTimes();
                dialog.show();
            }
        } else {
            logger.info("return hasGotSku");
            return;
        }


        dialog.setCancelable(true);
        Window window = dialog.getWindow();

        if (window != null) {
            window.setContentView(R.layout.buy_ad_dialog);
            window.setStatusBarColor(activity.getResources().getColor(R.color.main_back_light));

            window.setGravity(Gravity.CENTER);

            WindowManager.LayoutParams params =window.getAttributes();
            // Match-parent width and height make the dialog full screen, and dimAmount darkens
            // whatever lies behind it.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            // The check requires a version above P, that is API 29 or later, before setting the
            // cutout mode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            params.dimAmount = 0.35f;
            window.setAttributes(params);

            // setupViews needs the content view set above, since it looks up every view through
            // this window.
            setupViews(window, activity, manager);

            // A light status bar appearance means dark icons. API 30 and later use the insets
            // controller; older versions use the system UI flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            } else {
                // deprecated in api 30
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            }
        }

        // Only the first show, and only while onboarding has not been shown, gets the first-launch
        // campaign; setAdDialogNotFirst stops it from repeating.
        if (MirrorApplication.getInstance().isFirstShowBuyAdDialog() && !MirrorApplication.getInstance().isOnBoardingShown()) {
            campaign = "2024_winter_after_first_launch";
            MirrorApplication.getInstance().setAdDialogNotFirst();
        } else {
            campaign = "2024_winter_after_launch";
        }

        // observeForever keeps the observer registered until the dismiss listener removes it.
        PaymentManager.getInstance().hasBoughtADRemove().observeForever(hasBoughtObserver);
        AnalyticsManager.getInstance().logClassName(campaign);
    }

    /**
     * Cancels the dialog, which leads to dismissal and observer removal. It then drops the view
     * references and the shared instance so that getInstance builds a new one. It returns at once
     * when instance is already null.
     */
    public void dismiss() {
        logger.info("stop !!!!!!!!!!!!!!!!! dialog");
        if (instance == null) {
            return;
        }

        if (dialog != null) {
            dialog.cancel();
        }

        dialog = null;
        termsCheckBox = null;
        instance = null;
    }

}
