/* Stand-in for Google Mobile Ads (AdMob; see MobileAds): a loaded native ad (none is ever loaded). */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.MediaContent;

public interface UnifiedNativeAd extends NativeAd {
    interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    NativeAd.Image getIcon();

    String getHeadline();

    Double getStarRating();

    String getBody();

    String getStore();

    String getAdvertiser();

    MediaContent getMediaContent();

    String getCallToAction();

    void destroy();
}
