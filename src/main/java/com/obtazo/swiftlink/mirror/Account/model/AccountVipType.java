/*
 * Account membership levels, running from free through week, month and year to lifetime.
 */
package com.obtazo.swiftlink.mirror.Account.model;

public enum AccountVipType {
    Free_Version,
    OneWeek,
    OneMonth,
    OneYear,
    LifeTime;
}
