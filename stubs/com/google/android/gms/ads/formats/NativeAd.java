/* Stand-in for Google Mobile Ads (AdMob; see MobileAds): a native ad's parts. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public interface NativeAd {
    interface Image {
        Drawable getDrawable();
    }
}
