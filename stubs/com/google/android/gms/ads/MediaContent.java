/* Stand-in for Google Mobile Ads (AdMob; see MobileAds): a native ad's media. */
package com.google.android.gms.ads;

public interface MediaContent {
}
