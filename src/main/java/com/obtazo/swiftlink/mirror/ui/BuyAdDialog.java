/*
 * Builds and shows a full-screen subscription offer dialog that lets the user pick between a
 * yearly plan with a free trial and a weekly plan, then starts the purchase through
 * PaymentManager. startDialog creates the dialog and stores it in the static dialog field,
 * replaces its content with a custom layout, and wires up the close, link, plan-switch and
 * continue controls. stopDialog later cancels that stored dialog, and isShowDialog hands off to
 * whatever payment object PaymentFactory picks for the activity. The selected plan and the
 * displayed prices come from static state, so they carry over between dialog instances.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.PrivacyActivity;
import com.obtazo.swiftlink.mirror.activity.RenewTermsActivity;
import com.obtazo.swiftlink.mirror.activity.ServiceAgreementActivity;
import com.obtazo.swiftlink.mirror.activity.TermsActivity;
import com.obtazo.swiftlink.mirror.pay.PaymentFactory;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;
import com.obtazo.swiftlink.mirror.service.NeroServiceManager;

public class BuyAdDialog {
    /**
     * Holds the most recently created dialog, so stopDialog and the agreement link handlers can
     * reach it after startDialog returns.
     */
    private static AlertDialog dialog;
    /**
     * When false, the dialog shows fixed US dollar prices. When true, it shows the prices from the
     * SKU fields and falls back to those same fixed prices for any SKU that is null.
     */
    public static Boolean flag = false;
    /**
     * Static, so the plan chosen in one dialog is still selected the next time the dialog opens.
     * It starts as yearly, which matches the initial box and checkbox backgrounds the listener
     * assumes.
     */
    private static boolean yearlySelect = true;
    public static String remove_advertisement_monthly_price;
    public static String remove_advertisement_yearly_price;
    public static String remove_advertisement_yearly_price_3days_free_trial;
    public static String remove_advertisement_weekly_price;
    /**
     * These are the purchase targets passed to PaymentManager.buyProduct.
     * skuYearlyUSA3DaysFreeTrial and skuWeekly also supply the displayed prices when flag is true.
     */
    public static SkuDetailData skuMonthly, skuYearly, skuWeekly, skuYearlyUSA3DaysFreeTrial;
    /**
     * Both event names are sent to NeroServiceManager with the value 100, one when the user taps
     * continue and one when the dialog is closed.
     */
    public static final String EVENT_CONTINUE = "continue_to_pay";
    public static final String EVENT_CLOSE = "close_to_trial";

    public static void startDialog(final Activity context) {
        dialog = new AlertDialog.Builder(context, R.style.common_AppTheme)
                .create();
        // The dialog is shown before its window content is replaced, so the custom layout set
        // below takes the place of the default AlertDialog layout.
        dialog.show();
        dialog.setCancelable(true);
        // The payment manager is initialised with the dialog's context before any button can start
        // a purchase.
        PaymentManager.getInstance().init(dialog.getContext());
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.shop_dialog_usa);

            // setStatusBarColor only takes effect when this flag is set on the window.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(context.getResources().getColor(R.color.statusbar_gray));

            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // The display cutout mode is set only on API levels above 28.
            if (Build.VERSION.SDK_INT > 28) { // 兼容刘海屏
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            lp.dimAmount = 0.35f;
            window.setAttributes(lp);

            View view = window.findViewById(R.id.btn_close);
            view.setOnClickListener(v -> {
                    dialog.cancel();
                    NeroServiceManager.getInstance().sendEvent(EVENT_CLOSE, 100);
            });

            // The agreement row and its checkbox are looked up, but the row is hidden further
            // down, so purchases do not depend on the checkbox.
            final LinearLayout lyAgreement = (LinearLayout) window.findViewById(R.id.ly_agreement);
            final CheckBox checkBox = (CheckBox) window.findViewById(R.id.checkAgreement);

            TextView text_privacy_policy = (TextView) window.findViewById(R.id.text_privacy_policy);
            text_privacy_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            text_privacy_policy.getPaint().setAntiAlias(true);//抗锯齿
            text_privacy_policy.setOnClickListener(v -> context.startActivity(new Intent(context, PrivacyActivity.class)));

            TextView tx_Agreement = (TextView) window.findViewById(R.id.tx_Agreement);
            String txAgreements = tx_Agreement.getText().toString();
            SpannableStringBuilder span = new SpannableStringBuilder();
            span.append(txAgreements);
            // The first bracketed title in the agreement text links to the service agreement, and
            // the last one links to the renewal terms. Guillemet-style brackets are tried first
            // and square brackets are the fallback. For example, in "A《B》" baseIndex is 1 and
            // lastIndex is 3, so the span covers indices 1 to 4 and includes both brackets. If the
            // text contains only one pair, both spans cover the same range.
            int baseIndex = txAgreements.indexOf("《");
            int lastIndex = txAgreements.indexOf("》");
            if (baseIndex == -1){ // 没有《》时改用[]
                baseIndex = txAgreements.indexOf("[");
                lastIndex = txAgreements.indexOf("]");
            }

            if (baseIndex != -1) {
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                        Context context = dialog.getContext();
                        context.startActivity(new Intent(context, ServiceAgreementActivity.class));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); //不显示下划线
                        ds.setColor(0xFF680DFC);
                    }

                }, baseIndex, lastIndex + 1, 0);
            }
            baseIndex = txAgreements.lastIndexOf("《");
            lastIndex = txAgreements.lastIndexOf("》");
            if (baseIndex == -1) { // 没有《》时改用[]
                baseIndex = txAgreements.lastIndexOf("[");
                lastIndex = txAgreements.lastIndexOf("]");
            }

            if (baseIndex != -1) {
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                        Context context = dialog.getContext();
                        context.startActivity(new Intent(context, RenewTermsActivity.class));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); //不显示下划线
                        ds.setColor(0xFF680DFC);
                    }

                }, baseIndex, lastIndex + 1, 0);
            }
            // LinkMovementMethod is what routes touches to the ClickableSpans. Without it the
            // links render but do not respond.
            tx_Agreement.setMovementMethod(LinkMovementMethod.getInstance());
            tx_Agreement.setText(span, TextView.BufferType.SPANNABLE);

            TextView text_buy_ad_description = (TextView) window.findViewById(R.id.text_buy_ad_description);
            TextView text_terms_of_use = (TextView) window.findViewById(R.id.text_terms_of_use);
            text_terms_of_use.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
            text_terms_of_use.getPaint().setAntiAlias(true);//抗锯齿
            text_terms_of_use.setOnClickListener(v -> context.startActivity(new Intent(context, TermsActivity.class)));

            lyAgreement.setVisibility(View.GONE);
            TextView tv_price_yearly = (TextView) window.findViewById(R.id.tv_price_yearly);
            TextView three_day_free_text = window.findViewById(R.id.three_day_free_tv);
            TextView tv_price_weekly = (TextView) window.findViewById(R.id.tv_price_weekly);

            TextView text_weekly_head = (TextView) window.findViewById(R.id.text_weekly_head);
            text_weekly_head.setText(R.string.weekly);

        // See flag above: when it is false the fixed prices are used, and when it is true each SKU
        // price replaces the fallback unless that SKU is null.
        if(!flag){
            tv_price_yearly.setText(": US$19.99");
            tv_price_weekly.setText(": US$2.99");
        } else{
                tv_price_yearly.setText(": " + (skuYearlyUSA3DaysFreeTrial == null ? "US$19.99" : skuYearlyUSA3DaysFreeTrial.price));
                tv_price_weekly.setText(": " + (skuWeekly == null ? "US$2.99" : skuWeekly.price));
        }
            final String app_name = context.getString(R.string.app_name);
            // When the app name resource equals this Chinese name, the free-trial caption is
            // replaced with Chinese text.
            if (app_name.equals("雨燕投屏")) {
                three_day_free_text.setText("三天免费试用，包年更划算");
            }

        TextView main_title = window.findViewById(R.id.main_title);
        TextView main_subtitle = window.findViewById(R.id.main_subtitle);
        main_title.setText(context.getString(R.string.pay_after_3_day_free_trial));

            // 在年度和每周订阅之间切换选中状态
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a tap on the box that is not currently selected does anything, so
                    // tapping the selected plan again leaves the state alone. On a switch, the two
                    // boxes trade background drawables and the two checkbox shapes swap between
                    // the selected and unselected looks.
                    if(yearlySelect && v.getId() == R.id.weekly_show_box) {
                        yearlySelect = !yearlySelect;
                        window.findViewById(R.id.yearly_show_box).setBackgroundResource(R.drawable.background_weekly_show_box_usa);
                        window.findViewById(R.id.weekly_show_box).setBackgroundResource(R.drawable.background_yearly_show_box_usa);
                        window.findViewById(R.id.buy_ad_checkbox).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_unselect);
                        window.findViewById(R.id.buy_ad_checkbox2).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_selected);
                    } else if(!yearlySelect && v.getId() == R.id.yearly_show_box) {
                        yearlySelect = !yearlySelect;
                        window.findViewById(R.id.yearly_show_box).setBackgroundResource(R.drawable.background_yearly_show_box_usa);
                        window.findViewById(R.id.weekly_show_box).setBackgroundResource(R.drawable.background_weekly_show_box_usa);
                        window.findViewById(R.id.buy_ad_checkbox).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_selected);
                        window.findViewById(R.id.buy_ad_checkbox2).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_unselect);
                    }
                }
            };
            View viewYearly = window.findViewById(R.id.yearly_show_box);
            View viewWeekly = window.findViewById(R.id.weekly_show_box);
            viewYearly.setOnClickListener(listener);
            viewWeekly.setOnClickListener(listener);

            window.findViewById(R.id.btn_continue).setOnClickListener(v -> {
                    // The purchase target follows yearlySelect: the yearly free-trial SKU when
                    // yearly is selected, otherwise the weekly SKU. The continue event is sent
                    // after the purchase call.
                    if(yearlySelect) {
                        PaymentManager.getInstance().buyProduct(context, skuYearlyUSA3DaysFreeTrial);
                    } else {
                        PaymentManager.getInstance().buyProduct(context, skuWeekly);
                    }
                    NeroServiceManager.getInstance().sendEvent(EVENT_CONTINUE, 100);
            });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    NeroServiceManager.getInstance().sendEvent(EVENT_CLOSE, 100);
                }
                // Returning false lets the dialog's default key handling run as well, after the
                // cancel and the close event.
                return false;
            }
        });
        }
    }

    private static void handleDisplay(View view){
        view.setVisibility(View.VISIBLE);
    }

    public static void stopDialog() {
        // Safe to call before any dialog has been created. It acts only on the last dialog that
        // startDialog stored.
        if (null != dialog) {
            dialog.cancel();
        }
    }

    public static void isShowDialog(Activity context) {
        // Which purchase dialog appears is decided by the payment object PaymentFactory creates
        // for this activity.
        PaymentFactory.createPayment(context).showBuyAdDialog(context);
    }

    public static void showVipDescribeToast(Activity context, Window window) {
        // Shows a centred, long-duration toast whose content is the inflated toast_vip_describe
        // layout.
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(LayoutInflater.from(context).inflate(R.layout.toast_vip_describe, null));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
