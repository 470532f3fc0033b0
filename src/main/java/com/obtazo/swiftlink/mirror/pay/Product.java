/*
 * Catalogue of purchasable items, where each constant ties a store product id to a
 * NeroProductType, an optional SubscriptionType and an active flag. Callers that hold an id from a
 * purchase or a listing turn it back into its constant with one of the two fromProductId lookups,
 * then read the type getters to decide how to treat it. Several constants share one
 * SubscriptionType, so only the id tells products apart. Every id string here is distinct, so one
 * id matches at most one constant.
 */
package com.obtazo.swiftlink.mirror.pay;

import java.util.ArrayList;

public enum Product {

    /**
     * ADRemoveForever and VIPLifetime are the only constants with a null SubscriptionType, so
     * isSubscription() is false for these two alone.
     */
    ADRemoveForever(NeroProductType.InApp, null, "remove_advertisement",true),

    ADRemoveOneMonth(NeroProductType.Subscription, SubscriptionType.OneMonth, "remove_advertisement_monthly", true),
    /**
     * This is the only constant built with active set to false. Neither lookup reads mActive, so
     * its id still resolves to it.
     */
    ADRemoveSixMonth(NeroProductType.Subscription, SubscriptionType.HalfYear, "remove_advertisement_per_half_year",false),
    ADRemoveOneYear(NeroProductType.Subscription, SubscriptionType.OneYear, "remove_advertisement_yearly",true),
    ADRemoveOneWeek(NeroProductType.Subscription, SubscriptionType.OneWeek, "remove_ad_weekly",true),
    ADRemoveOneYear3ft(NeroProductType.Subscription, SubscriptionType.OneYear3ft, "remove_ad_yearly_3ft",true),

    ADRemoveOneYearPlanA(NeroProductType.Subscription, SubscriptionType.OneYear, "screen_mirroring_pro_yearly_a",true),
    ADRemoveOneWeekPlanA(NeroProductType.Subscription, SubscriptionType.OneWeek, "screen_mirroring_pro_weekly_a",true),
    ADRemoveOneYearPlanB(NeroProductType.Subscription, SubscriptionType.OneYear, "screen_mirroring_pro_yearly_b",true),
    ADRemoveOneWeekPlanB(NeroProductType.Subscription, SubscriptionType.OneWeek, "screen_mirroring_pro_weekly_b",true),

    ADRemoveOneYearSpecialOffer(NeroProductType.Subscription, SubscriptionType.OneYearSpOffer, "googleplay_yearly_for_return_user",true),
    ADRemoveOneYearBlackFriday(NeroProductType.Subscription, SubscriptionType.BlackFriday, "googleplay_yearly_discount",true),
    ADRemoveOneWeekNonAuto(NeroProductType.Subscription, SubscriptionType.WeekNonAuto, "week_1001tvs_non_auto",true),

    ADRemoveOneWeekForHuawei(NeroProductType.Subscription, SubscriptionType.OneWeek, "huawei_weekly",true),
    ADRemoveOneMonthForHuawei(NeroProductType.Subscription, SubscriptionType.OneMonth, "huawei_monthly",true),
    ADRemoveOneYear3ftForHuawei(NeroProductType.Subscription, SubscriptionType.OneYear3ft, "huawei_yearly_3ft",true),
    ADRemoveOneYearSpecialOfferForHuawei(NeroProductType.Subscription, SubscriptionType.OneYearSpOffer, "huawei_yearly_return_user",true),

    VIPLifetime(NeroProductType.InApp, null, "vip_lifetime",true),
    VIPWeekly(NeroProductType.Subscription, SubscriptionType.OneWeek, "vip_weekly_202406",true),
    VIPWeekly2025(NeroProductType.Subscription, SubscriptionType.OneWeek, "honor_weekly_2025",true),
    VIPMonthly(NeroProductType.Subscription, SubscriptionType.OneMonth, "vip_monthly",true),
    VIPYearly(NeroProductType.Subscription, SubscriptionType.OneYear, "vip_yearly",true),
    VIPYearly2025(NeroProductType.Subscription, SubscriptionType.OneYear, "honor_yearly_2025",true),
    VIPYear3ft(NeroProductType.Subscription, SubscriptionType.OneYear3ft, "vip_yearly_3ft",true),
    VIPOneYearSpecialOffer(NeroProductType.Subscription, SubscriptionType.OneYearSpOffer, "vip_yearly_return_user",true),

    /**
     * These OneTimeProducts entries still carry a SubscriptionType, so isSubscription() returns
     * true for them. Use getProductType() to tell them apart from the recurring entries.
     */
    DailyVIP7Days(NeroProductType.OneTimeProducts, SubscriptionType.Daily7Day, "daily_seven_days",true),
    DailyVIP30Days(NeroProductType.OneTimeProducts, SubscriptionType.Daily30Day, "daily_Thirty_days",true),
    DailyVIP365Days(NeroProductType.OneTimeProducts, SubscriptionType.Daily365Day, "daily_365_days",true),
    DailyVIPLifeTime(NeroProductType.OneTimeProducts, SubscriptionType.DailyLifetime, "daily_life_time_days",true),
    TestVIPOneMin(NeroProductType.OneTimeProducts, SubscriptionType.TestVipOneMin, "test_vip_one_min",true)
    ;

    /**
     * Scans the constants in declaration order and compares ids with case-sensitive equals. It
     * returns null for an unknown id and for a null argument, because equals(null) is false. For
     * example, "daily_thirty_days" gives null, since the stored id has a capital T.
     */
    public static Product fromProductId(String productId) {
        for (Product e : values()) {
            if (e.getProductId().equals(productId)) {
                return e;
            }
        }
        return null;
    }

    private NeroProductType mProductType;
    private SubscriptionType mSubscriptionType;
    private String mProductId;
    private boolean mActive;

    /**
     * The skuId argument becomes mProductId, the value that getProductId() returns and that both
     * lookups compare against.
     */
    Product(NeroProductType productType, SubscriptionType subscriptionType, String skuId, boolean active) {
        mProductType = productType;
        mSubscriptionType = subscriptionType;
        mProductId = skuId;
        mActive = active;
    }

    public String getProductId(){
        return mProductId;
    }

    public NeroProductType getProductType(){
        return mProductType;
    }


    public SubscriptionType getSubscriptionType(){
        return mSubscriptionType;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * This is true whenever a SubscriptionType was given, whatever the NeroProductType is.
     */
    public boolean isSubscription() {
        return mSubscriptionType != null;
    }
    /**
     * The outer loop runs over the constants, so the result is the first match in declaration
     * order, not in list order. For example, ["vip_yearly", "remove_advertisement"] yields
     * ADRemoveForever. An empty list gives null, and a null list throws NullPointerException when
     * the loop starts.
     */
    public static Product fromProductId(ArrayList<String> productIdList){

        for (Product e : values())
        {
            for(String id : productIdList)
            {
                if (e.getProductId().equals(id))
                {
                    return e;
                }
            }

        }
        return null;
    }

}
