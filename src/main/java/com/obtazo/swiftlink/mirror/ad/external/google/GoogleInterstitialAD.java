/*
 * Adapts an SDK InterstitialAd and the request it was loaded with to the app's InterstitialAD
 * interface. Every reload reuses that stored request, and the overloads ignore their activity and
 * position arguments.
 */
package com.obtazo.swiftlink.mirror.ad.external.google;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialAD;

class GoogleInterstitialAD implements InterstitialAD {

    private InterstitialAd mInterstitialAd;
    private AdRequest mAdRequest;

    GoogleInterstitialAD(InterstitialAd interstitialAd, AdRequest adRequest) {
        mInterstitialAd = interstitialAd;
        mAdRequest = adRequest;
    }

    @Override
    public void load() {
        mInterstitialAd.loadAd(mAdRequest);
    }

    @Override
    public void show() {
        mInterstitialAd.show();
    }

    @Override
    public void load(Activity activity, ExternalADManager.PositionInterstitial adPos) {
        load();
    }

    @Override
    public void show(Activity activity) {
        show();
    }

    @Override
    public void close() {
        // Dismiss the ad screen if it is currently on top.
        Activity topActivity = MirrorApplication.getInstance().getCurrentActivity();
        if (topActivity != null) {
            // The SDK's ad screen is recognized by its class name, and a back press dismisses it.
            if (topActivity.getClass().getName().equals("com.google.android.gms.ads.AdActivity")) {
                topActivity.onBackPressed();
            }
        }
    }

    @Override
    public void destroy() {
        // Only detaches the listener, so the shower and the caller get no further events from this
        // ad.
        mInterstitialAd.setAdListener(null);
    }

}
