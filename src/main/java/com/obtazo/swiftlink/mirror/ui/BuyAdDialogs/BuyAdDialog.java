/*
 * Builds a full-screen purchase dialog that offers a yearly plan with a free trial or a weekly
 * plan, and buys the selected one through PaymentManager. startDialog shows the dialog, installs
 * its layout and window attributes, and then wires the close, link, plan-choice, back-key and
 * continue handlers. The dialog and the plan choice live in static fields, so stopDialog and the
 * click handlers always act on the most recently built dialog. Analytics events record closing and
 * continuing under one page name.
 */
package com.obtazo.swiftlink.mirror.ui.BuyAdDialogs;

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
import com.obtazo.swiftlink.mirror.analytics.NeroAnalyticsManager;
import com.obtazo.swiftlink.mirror.pay.PaymentManager;

public class BuyAdDialog extends BaseBuyAdDialog {
    public static final String EVENT_CLOSE = "close_to_trial";
    public static final String EVENT_CONTINUE = "continue_to_pay";
    private static final String EVENT_PAGE = "promotion_dialog";
    /**
     * Starts true and is never reset by startDialog, so a weekly choice carries into the next
     * dialog shown; both the plan boxes and the continue button read it.
     */
    private static boolean yearlySelect = true;

    /**
     * Replaced on every startDialog; the link spans take their context from it and stopDialog
     * cancels it.
     */
    private static AlertDialog dialog;

    public static void startDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.common_AppTheme);
        dialog = builder.create();//获取dialog
        // The dialog is shown before its window is configured, so the layout below is installed
        // into a window that already exists.
        dialog.show();
        dialog.setCancelable(true);
        //初始化数据
        PaymentManager.getInstance().init(dialog.getContext());

        //得到dialog的Window
        Window window = dialog.getWindow();
        if (window != null) {
            //设置布局
            window.setContentView(R.layout.dialog_shop_usa);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.statusbar_gray));

            window.setGravity(Gravity.CENTER); //一定要设置Gravity，也就是这个dialog的DialogGravity
            //获得window窗口的属性
            WindowManager.LayoutParams lp = window.getAttributes();
            //设置窗口宽度为充满全屏
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            //设置窗口高度为充满全屏
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            // The cutout mode is only assigned on versions above P.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }
            //设置背景变暗程度（35%）
            lp.dimAmount = 0.35f;
            //将属性设置给窗口
            window.setAttributes(lp);
            //设置关闭按钮
            View btn_close = window.findViewById(R.id.btn_close);
            // Cancels first, then sends the close event; the back key below sends the same event.
            btn_close.setOnClickListener(view -> {
                dialog.cancel();
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(BuyAdDialog.EVENT_PAGE, "", BuyAdDialog.EVENT_CLOSE);
            });
            //checkbox 和 文字
            CheckBox checkBox = window.findViewById(R.id.checkAgreement);
            TextView textPrivacyPolicy = window.findViewById(R.id.text_privacy_policy);
            // setFlags replaces every paint flag with underline alone, which clears anti-aliasing,
            // so the next line turns it back on.
            textPrivacyPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textPrivacyPolicy.getPaint().setAntiAlias(true);
            //隐私政策
            textPrivacyPolicy.setOnClickListener(view -> {
                Intent intent = new Intent(activity, PrivacyActivity.class);
                activity.startActivity(intent);
            });
            TextView textAgreement = window.findViewById(R.id.tx_Agreement);
            String s = textAgreement.getText().toString();
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(s);
            // Looks for the first pair of CJK title brackets and falls back to square brackets;
            // the span covers both brackets, e.g. "agree to [Terms]" spans from the "[" through
            // the "]".
            int index1 = s.indexOf("《");
            int index2 = s.indexOf("》");
            if (index1 == -1) {
                index1 = s.indexOf("[");
                index2 = s.indexOf("]");
            }
            if (index1 != -1) {
                // Opens the service agreement, using the dialog's context rather than the
                // activity.
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        //去掉点击变色
                        ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                        Context context = dialog.getContext();
                        Intent intent = new Intent(context, ServiceAgreementActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        // Drawn in a fixed opaque colour with no underline, unlike the underlined
                        // plain links.
                        ds.setColor(0xFF680DFC);
                    }
                }, index1, index2 + 1, 0);

            }
            // The last bracket pair opens the renewal terms; text with only one pair gets both
            // spans over the same range.
            int index3 = s.lastIndexOf("《");
            int index4 = s.lastIndexOf("》");
            if (index3 == -1) {
                index3 = s.lastIndexOf("[");
                index4 = s.lastIndexOf("]");
            }
            if (index3 != -1) {
                spannableStringBuilder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        //去掉点击变色
                        ((TextView) widget).setHighlightColor(Color.TRANSPARENT);
                        Context context = dialog.getContext();
                        Intent intent = new Intent(context, RenewTermsActivity.class);
                        context.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(0xFF680DFC);
                    }
                }, index3, index4 + 1, 0);
            }
            // Without LinkMovementMethod the ClickableSpans would draw but never receive taps.
            textAgreement.setMovementMethod(LinkMovementMethod.getInstance());
            textAgreement.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

            //搭配广告购买的描述
            TextView textBuyAdDescription = window.findViewById(R.id.text_buy_ad_description);
            //条款与使用
            TextView textTermsOfUse = window.findViewById(R.id.text_terms_of_use);
            textTermsOfUse.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textTermsOfUse.getPaint().setAntiAlias(true);
            textTermsOfUse.setOnClickListener(view -> {
                Intent intent = new Intent(activity, TermsActivity.class);
                activity.startActivity(intent);
            });
            LinearLayout agreement = ((LinearLayout) window.findViewById(R.id.ly_agreement));
            // Hides the agreement row entirely.
            agreement.setVisibility(View.GONE);
            //更新价格
            TextView tvPriceYearly = window.findViewById(R.id.tv_price_yearly);
            TextView threeDayFreeTv = window.findViewById(R.id.three_day_free_tv);
            TextView tvPriceWeekly = window.findViewById(R.id.tv_price_weekly);
            TextView text_weekly_head = (TextView) window.findViewById(R.id.text_weekly_head);
            //设置周费标题
            text_weekly_head.setText(R.string.weekly);
            // Until flag is set, both prices are fixed strings; afterwards each SKU price is used,
            // falling back to the same string when that SKU is null.
            if (!flag) {
                tvPriceYearly.setText(": " + "US$19.99");
                tvPriceWeekly.setText(": " + "US$2.99");
            } else {
                tvPriceYearly.setText(": " + (skuYearlyUSA3DaysFreeTrial == null ? "US$19.99" : skuYearlyUSA3DaysFreeTrial.price));
                tvPriceWeekly.setText(": " + (skuWeekly == null ? "US$2.99" : skuWeekly.price));
            }
            // When the app_name resource equals one fixed localized name, the free-trial line is
            // replaced by a fixed localized sentence.
            if (activity.getString(R.string.app_name).equals("雨燕投屏")) {
                threeDayFreeTv.setText("三天免费试用，包年更划算");
            }
            TextView mainTitle = window.findViewById(R.id.main_title);
            TextView mainSubtitle = window.findViewById(R.id.main_subtitle);
            mainTitle.setText(activity.getString(R.string.pay_after_3_day_free_trial));

            //选择不同的模式
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (yearlySelect && v.getId() == R.id.weekly_show_box) {
                        yearlySelect = !yearlySelect;
                        window.findViewById(R.id.yearly_show_box).setBackgroundResource(R.drawable.background_weekly_show_box_usa);
                        window.findViewById(R.id.weekly_show_box).setBackgroundResource(R.drawable.background_yearly_show_box_usa);
                        window.findViewById(R.id.buy_ad_checkbox).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_unselect);
                        window.findViewById(R.id.buy_ad_checkbox2).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_selected);
                    } else if (!yearlySelect && v.getId() == R.id.yearly_show_box) {
                        yearlySelect = !yearlySelect;
                        window.findViewById(R.id.yearly_show_box).setBackgroundResource(R.drawable.background_yearly_show_box_usa);
                        window.findViewById(R.id.weekly_show_box).setBackgroundResource(R.drawable.background_weekly_show_box_usa);
                        window.findViewById(R.id.buy_ad_checkbox).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_selected);
                        window.findViewById(R.id.buy_ad_checkbox2).setBackgroundResource(R.drawable.shape_buy_ad_checkbox_unselect);
                    }

                }
            };
            View yearlyShowBox = (View) window.findViewById(R.id.yearly_show_box);
            View weeklyShowBox = (View) window.findViewById(R.id.weekly_show_box);
            yearlyShowBox.setOnClickListener(listener);
            weeklyShowBox.setOnClickListener(listener);

            // Back cancels the dialog and logs a close; returning false leaves the key event to
            // the default handling.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.cancel();
                        NeroAnalyticsManager.getInstance().sendButtonClickEvent(BuyAdDialog.EVENT_PAGE, "", BuyAdDialog.EVENT_CLOSE);
                    }
                    return false;
                }
            });

            // Buys the yearly trial SKU or the weekly SKU according to yearlySelect, then logs the
            // continue event; the dialog stays open.
            View button = window.findViewById(R.id.btn_continue);
            button.setOnClickListener(view -> {
                if (yearlySelect) {
                    PaymentManager.getInstance().buyProduct(activity, skuYearlyUSA3DaysFreeTrial);
                } else {
                    PaymentManager.getInstance().buyProduct(activity, skuWeekly);
                }
                NeroAnalyticsManager.getInstance().sendButtonClickEvent(BuyAdDialog.EVENT_PAGE, "", BuyAdDialog.EVENT_CONTINUE);
            });
        }
    }


    private static void handleDisplay(View btn_close) {
        btn_close.setVisibility(View.VISIBLE);
    }

    /**
     * 结束当前dialog
     */
    public static void stopDialog() {
        // Does nothing before the first startDialog; afterwards it cancels the dialog built last.
        if (dialog != null) {
            dialog.cancel();
        }

    }


    /**
     * 弹出帮助提示toast
     */
    public static void showVipDescribeToast(Activity activity, Window window) {
        //弹出帮助toast
        Toast toast = new Toast(activity);
        // 设置toast显示位置，居中
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Inflated without a parent and shown as the custom view of a centered, long-duration
        // toast.
        View layout = LayoutInflater.from(activity).inflate(R.layout.toast_vip_describe, null);
        toast.setView(layout);
        //设置toast显示时间
        toast.setDuration(Toast.LENGTH_LONG);
        // 显示Toast
        toast.show();
    }
}
