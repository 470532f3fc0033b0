/*
 * Wraps a loaded banner AdView as the app's ADView so listeners receive it. getView returns that
 * same view, and destroy releases it.
 */
package com.obtazo.swiftlink.mirror.ad.external.google;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.obtazo.swiftlink.mirror.ad.external.ADView;

/**
 * Google banner AD
 */
class GoogleBannerADView implements ADView{

    private AdView mAdView;
    public GoogleBannerADView(AdView adView){
        mAdView = adView;
    }

    @Override
    public void destroy() {
        mAdView.destroy();
    }

    @Override
    public View getView() {
        return mAdView;
    }
}
