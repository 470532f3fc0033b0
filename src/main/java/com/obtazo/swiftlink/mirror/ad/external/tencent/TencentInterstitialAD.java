/*
 * Adapts the SDK's unified interstitial to the InterstitialAD interface that InterstitialADShower
 * holds. load, show, close and destroy without arguments forward straight to the wrapped object.
 * The loader builds the wrapped ad with its listener already attached, so load and display results
 * arrive through that listener and not through this class.
 */
package com.obtazo.swiftlink.mirror.ad.external.tencent;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

class TencentInterstitialAD implements InterstitialAD {
    private UnifiedInterstitialAD mUnifiedInterstitialAD;
    TencentInterstitialAD(UnifiedInterstitialAD unifiedInterstitialAD) {
        mUnifiedInterstitialAD = unifiedInterstitialAD;
    }

    @Override
    public void load() {
        mUnifiedInterstitialAD.loadAD();
    }

    @Override
    public void load(Activity activity, ExternalADManager.PositionInterstitial position) {
    }

    @Override
    public void show() {
        mUnifiedInterstitialAD.show();
    }

    @Override
    public void show(Activity activity) {
    }

    @Override
    public void close() {
        mUnifiedInterstitialAD.close();
    }

    @Override
    public void destroy() {
        mUnifiedInterstitialAD.destroy();
    }
}
