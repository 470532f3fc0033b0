/*
 * Periods and pass lengths attached to Product constants; no Product constant uses Permanent.
 */
package com.obtazo.swiftlink.mirror.pay;

public enum SubscriptionType {
    OneWeek,
    OneMonth,
    HalfYear,
    OneYear,
    OneYear3ft,
    OneYearSpOffer,
    BlackFriday,
    Permanent,
    WeekNonAuto,
    Daily7Day,
    Daily30Day,
    Daily365Day,
    DailyLifetime,
    TestVipOneMin
}
