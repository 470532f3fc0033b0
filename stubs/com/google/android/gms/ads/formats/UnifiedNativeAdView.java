/* Stand-in for Google Mobile Ads (AdMob; see MobileAds): the frame a native ad is drawn in; with no ad ever loaded, the asset views it is given draw nothing. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private UnifiedNativeAd ad;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View v) { }
    public void setHeadlineView(View v) { }
    public void setStarRatingView(View v) { }
    public void setBodyView(View v) { }
    public void setAdvertiserView(View v) { }
    public void setStoreView(View v) { }
    public void setCallToActionView(View v) { }
    public void setMediaView(MediaView v) { }
    public void setNativeAd(UnifiedNativeAd ad) { this.ad = ad; }

    public void destroy() {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }
}
