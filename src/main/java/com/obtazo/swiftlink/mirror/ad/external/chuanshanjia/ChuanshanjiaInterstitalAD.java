/*
 * Holds a loaded express interstitial and the activity that should display it, both set by
 * ChuanshanjiaADHandler after a successful load. show() and show(Activity) display it, while
 * loading happens in the handler, so load, close and destroy do nothing here.
 */
package com.obtazo.swiftlink.mirror.ad.external.chuanshanjia;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialAD;

public class ChuanshanjiaInterstitalAD implements InterstitialAD {
    TTNativeExpressAd ad;
    Activity activity;
    public void setAd(TTNativeExpressAd ad){
        this.ad = ad;
    }

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    @Override
    public void show() {
        // Needs setAd and setActivity to have run first; until the load callback runs, the ad
        // field is null.
        ad.showInteractionExpressAd(activity);
    }

    @Override
    public void show(Activity activity) {
        ad.showInteractionExpressAd(activity);
    }

    @Override
    public void load(Activity activity, ExternalADManager.PositionInterstitial adPos) {
        load();
    }

    @Override
    public void close() {

    }

    @Override
    public void load() {

    }

    @Override
    public void destroy() {

    }
}
