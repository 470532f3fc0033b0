/*
 * Sets out what an ad provider implementation must do: take a context in init, accept a
 * personalization setting with extra data, and load native, banner, interstitial, splash and
 * rewarded ads. Native and banner ads are placed in a parent ViewGroup, and that same parent is
 * later passed to their destroy method. Interstitial, splash and rewarded loads return a shower
 * object instead, which the caller keeps and passes back to destroy.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public interface ADHandler {
    void init(Context pContext);

    void setPersonalizedState(boolean pIsPersonalized, Map<String, String> data);
    boolean needCheckPermission();

    void loadNativeAD(Activity pActivity, ExternalADManager.PositionNative pAdPos, EmbeddedADListener pAdListener, ViewGroup pParent);
    void destroyNativeAD(ViewGroup pParent);

    void loadBannerAD(Activity pActivity, ExternalADManager.PositionBanner pAdPos, EmbeddedADListener pAdListener, ViewGroup pParent);
    void destroyBannerAD(ViewGroup pParent);

    InterstitialADShower loadInterstitialAD(Activity pActivity, ExternalADManager.PositionInterstitial pAdPos, InterstitialADListener pAdListener);
    void destroyInterstitialAD(InterstitialADShower pADShower);

    InterstitialADShower loadSplashAD(Activity pActivity, ViewGroup pParent, TextView pSkipView, String pAppId,
                                      int pFetchDelay, SplashADListener pSplashADListener);

    RewardedADShower loadRewardedAD(Context pContext, ExternalADManager.PositionRewarded pAdPos, RewardedADListener pAdListener);
    void destroyRewardedAD(RewardedADShower pShower);
}
