/* Stand-in for Google Mobile Ads (AdMob; see MobileAds):  the frame a native ad is drawn in, with the asset views the app registers. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    private View icon, headline, starRating, body, advertiser, store, callToAction;
    private MediaView media;
    private UnifiedNativeAd ad;

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View v) { icon = v; }
    public void setHeadlineView(View v) { headline = v; }
    public void setStarRatingView(View v) { starRating = v; }
    public void setBodyView(View v) { body = v; }
    public void setAdvertiserView(View v) { advertiser = v; }
    public void setStoreView(View v) { store = v; }
    public void setCallToActionView(View v) { callToAction = v; }
    public void setMediaView(MediaView v) { media = v; }
    public void setNativeAd(UnifiedNativeAd ad) { this.ad = ad; }

    public void destroy() {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }
}
