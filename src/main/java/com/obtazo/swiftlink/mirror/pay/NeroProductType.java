/*
 * Three product categories: in-app products, subscriptions and one-time products.
 */
package com.obtazo.swiftlink.mirror.pay;

public enum NeroProductType {
    InApp,
    Subscription,
    OneTimeProducts
}
