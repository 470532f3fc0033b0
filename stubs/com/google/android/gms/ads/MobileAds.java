/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, not served; ad services
 * are not rebuilt): the members the AdMob handler calls. It fills no ad: every load ends in
 * onAdFailedToLoad with a no-fill error, so the app's no-ad paths run.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
