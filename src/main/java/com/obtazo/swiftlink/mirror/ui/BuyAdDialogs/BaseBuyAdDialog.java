/*
 * Shares SKU details and price strings as static state for the purchase dialogs, and declares the
 * close and reward callbacks they report through. isShowDialog lets the payment object from
 * PaymentFactory show its own dialog, and getDiscount turns a yearly and a weekly price into a
 * percentage.
 */
package com.obtazo.swiftlink.mirror.ui.BuyAdDialogs;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.pay.PaymentFactory;
import com.obtazo.swiftlink.mirror.pay.SkuDetailData;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.log4j.Logger;

public abstract class BaseBuyAdDialog {
    private static Logger mLogger = Logger.getLogger(BaseBuyAdDialog.class);
    public static SkuDetailData skuMonthly;//月费会员
    public static SkuDetailData skuWeekly;//周费会员
    public static SkuDetailData skuYearly;//年费会员
    public static SkuDetailData skuYearlySpecialOffer;
    public static SkuDetailData skuYearlyUSA3DaysFreeTrial;
    /**
     * BuyAdDialog shows fixed prices while this is false, and the SKU prices (with the same
     * fallbacks) once true.
     */
    public static Boolean flag = false;
    public static String remove_advertisement_weekly_price;
    public static String remove_advertisement_monthly_price;
    public static String remove_advertisement_yearly_price;
    public static String remove_advertisement_yearly_price_3days_free_trial;


    /**
     * 购买弹窗
     * 弹窗关闭的事件回调
     */
    public interface DialogCloseListener {
        void onClose();
    }

    /**
     * 广告观看完毕的事件回调
     */
    public interface RewardListener {
        void onReward();
    }

    /**
     * 显示购买弹窗
     */
    public static void isShowDialog(Activity activity) {
        PaymentFactory.createPayment(activity).showBuyAdDialog(activity);
    }

    /**
     * 获取折扣
     */
    protected int getDiscount(String yearlyPrice, String weeklyPrice) {
        // Result is 100 minus ten times the truncated tenfold ratio: yearly "0.50", weekly "1.00"
        // gives 50/100 = 0.500, (int)(5.0)*10 = 50, so 50; a null or digitless price or a zero
        // weekly price throws and yields 30.
        double discount;
        try {
            BigDecimal yuan = getNumber(weeklyPrice);//周费的价格
            BigDecimal number = getNumber(yearlyPrice);//年费的价格
            double v = number.divide(yuan, 3, RoundingMode.HALF_UP).doubleValue();
            discount = v;
        }catch (Exception e){
            mLogger.error(e.toString());
            return 30;
        }
        return 100 - (int) (discount*10)*10;
    }

    /**
     * Keeps only ASCII digits, so "US$2.99" becomes 299; both prices need equal decimal places for
     * their ratio to hold, and a digitless string makes BigDecimal throw.
     */
    private BigDecimal getNumber(String priceStr) {
        String yearly_price = "";
        for (int i = 0; i < priceStr.length(); i++) {
            char charAt = priceStr.charAt(i);
            if (charAt <= '9' && charAt >= '0') {
                yearly_price += charAt;
            }
        }
        return new BigDecimal(yearly_price);
    }
}
