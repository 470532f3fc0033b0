/*
 * Holds one row of order history for display: product name, status, purchase and expiry times,
 * order id and price. Times given as epoch milliseconds become medium date-time strings in the
 * device's default locale and time zone, and the numeric purchase time is kept for sorting. The
 * status is returned as a localized string resource, and a static helper maps a product id to a
 * localized product label.
 */
package com.obtazo.swiftlink.mirror.pay;

import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class HistoryOrderInfo implements Comparable<HistoryOrderInfo> {
    /** 商品名称 */
    private String productName;

    /** 订单状态 */
    private OrderStatus status;

    /** 购买时间 */
    private long purchaseUTCTime;
    private String purchaseTime;

    /** 过期时间 */
    private String expiredTime;

    /** 订单号 */
    private String OrderId;

    /** 金额 */
    private String price;

    public String getProductName()
    {
        return productName;
    }

    /**
     * Maps the enum to a localized string. status starts out null, and a switch on null throws
     * NullPointerException, so setStatus must be called first.
     */
    public String getStatus()
    {
        switch (status){
            case Initialization:
                return MirrorApplication.getInstance().getString(R.string.key_Initialization);

            case Purchased:
                return MirrorApplication.getInstance().getString(R.string.key_Purchased);

            case Cancelled:
                return MirrorApplication.getInstance().getString(R.string.key_Cancelled);

            case Refunded:
                return MirrorApplication.getInstance().getString(R.string.key_Refunded);

            case Pending:
                return MirrorApplication.getInstance().getString(R.string.key_pending);

            case Unknow:
                return MirrorApplication.getInstance().getString(R.string.key_Unknow);

            default:
                return MirrorApplication.getInstance().getString(R.string.key_Unknow);
        }
    }

    public long getPurchaseUTCTime()
    {
        return purchaseUTCTime;
    }

    public String getPurchaseTime()
    {
        return purchaseTime;
    }

    public String getExpiredTime()
    {
        return expiredTime;
    }

    public String getOrderId()
    {
        return OrderId;
    }

    public String getPrice()
    {
        return price;
    }

    public void setProductName(String productName)
    {
        this.productName = productName;
    }

    public void setStatus(int status)
    {
        this.status = OrderStatus.Unknow;
    }

    /**
     * 按购买时间降序(最新优先)
     */
    @Override
    public int compareTo(HistoryOrderInfo o)
    {
        if(this.getPurchaseUTCTime() < o.getPurchaseUTCTime()){
            return 1;
        }
        else{
            return -1;
        }

    }


    /**
     * Date(long) takes milliseconds since the epoch; the output uses the medium date and time
     * styles in the default locale and the device time zone.
     */
    private static String convertLocalDateTime(long utcTime){
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.MEDIUM, Locale.getDefault());

        return df.format(new Date(utcTime));
    }

    /**
     * Index 0 holds the medium-style date and index 1 the medium-style time, both in the default
     * locale.
     */
    private static String[] getLocalDateAndTime(long utcTime){
        Date utcDate = new Date(utcTime);
        DateFormat df1 = DateFormat.getDateInstance(DateFormat.MEDIUM,
                Locale.getDefault());
        DateFormat df2 = DateFormat.getTimeInstance(DateFormat.MEDIUM,
                Locale.getDefault());


        String[] dateAndTime = new String[2];
        dateAndTime[0] = df1.format(utcDate);
        dateAndTime[1] = df2.format( utcDate);

        return dateAndTime;
    }

    /**
     * Formats the epoch-millisecond expiry time for display; the number itself is not kept.
     */
    public void setExpiredTime(long expiredUTCTime){this.expiredTime = convertLocalDateTime(expiredUTCTime);}

    public void setOrderId(String orderId){this.OrderId = orderId;}

    public void setPrice(String price){this.price = price;}

    /**
     * Stores the number for sorting and a formatted copy for display, which keeps the two in step.
     */
    public void setPurchaseTime(long purchaseUTCTime){
        this.purchaseUTCTime =  purchaseUTCTime;
        purchaseTime = convertLocalDateTime(purchaseUTCTime);}

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * Replaces only the display string; purchaseUTCTime, and so the sort order, stay unchanged.
     */
    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public enum OrderStatus
    {
        Initialization,
        Purchased,
        Cancelled,
        Refunded,
        Pending,
        Unknow
    }

    /**
     * Several one-year and one-week variants share one label each; a product without a case gives
     * null.
     */
    public static String getNameByIdForGoogle(String productId){
        Product product = Product.fromProductId(productId);
        switch (product){
            case ADRemoveOneWeekNonAuto:
                return MirrorApplication.getInstance().getString(R.string.Ad_remove_one_week_nonauto);
            case ADRemoveOneMonth:
                return MirrorApplication.getInstance().getString(R.string.Ad_remove_one_month);
            case ADRemoveOneYear:
            case ADRemoveOneYear3ft:
            case ADRemoveOneYearSpecialOffer:
            case ADRemoveOneYearBlackFriday:
            case ADRemoveOneYearPlanA:
            case ADRemoveOneYearPlanB:
                return MirrorApplication.getInstance().getString(R.string.Ad_remove_one_year);
            case ADRemoveForever:
                return MirrorApplication.getInstance().getString(R.string.Ad_remove_forever);
            case ADRemoveOneWeek:
            case ADRemoveOneWeekPlanB:
            case ADRemoveOneWeekPlanA:
                return MirrorApplication.getInstance().getString(R.string.Ad_remove_one_week);
            default:
                return null;
        }
    }
}
