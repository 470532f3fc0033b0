/*
 * Two product kinds, in-app items and subscriptions, with no other value allowed.
 */
package com.obtazo.swiftlink.mirror.pay;

public enum ProductType {

    InApp,
    Subscription

}
