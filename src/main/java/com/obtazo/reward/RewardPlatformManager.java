/*
 * Holds one process-wide manager that builds a single RewardPlatform on the first init and
 * forwards calls to it. Each forwarding method first checks for a null platform. Calls made before
 * init, or after the factory returned null, are ignored, and isContentReady then reports false.
 * Listeners registered before init are dropped as well, so init has to run first.
 */
package com.obtazo.reward;

import android.app.Activity;
import android.content.Context;

import com.obtazo.reward.entity.RewardItem;
import com.tapjoy.Tapjoy;

public class RewardPlatformManager {

  private static  RewardPlatformManager sInstance;

  private RewardPlatform mRewardPlatform = null;


  private RewardPlatformManager(){}

  /**
   * The instance is created on first use, with a second check inside the class lock so two racing
   * threads do not both construct one.
   */
  public static RewardPlatformManager getInstance() {
    if (sInstance == null) {
      synchronized (RewardPlatformManager.class) {
        if (sInstance == null) {
          sInstance = new RewardPlatformManager();
        }
      }
    }
    return sInstance;
  }

  /**
   * Only the first successful call builds and connects. Later calls keep the existing platform,
   * even if they pass a different platform type. Tapjoy debug mode is switched off before
   * building, whatever platformType is.
   */
  public void init(Context context,PlatformType platformType)
  {
    if(mRewardPlatform == null) {
      Tapjoy.setDebugEnabled(false);
      mRewardPlatform = new RewardPlatform.Builder()
        .setPlatformType(platformType)
        .setAppId("YOUR_TAPJOY_SDK_KEY")
        .setRewardAdPlaceId("Rewarded Ads")
        .build();

      // The factory returns null for unhandled types. mRewardPlatform then stays null, and a later
      // init can try again.
      if(mRewardPlatform != null) {
        mRewardPlatform.connect(context);
      }
    }
  }
  public RewardPlatform getRewardPlatform() {
    return mRewardPlatform;
  }

  public void showRewardedVideo(Activity activity)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.showRewardedVideo(activity);
    }
  }
  public void awardCurrency(int currency)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.awardCurrency(currency);
    }
  }

  /**
   * Unlike the single-argument overload, a null listener drops the request entirely, so no award
   * is sent.
   */
  public void awardCurrency(int currency, RewardPlatform.OnAwardResponseListener listener)
  {
    if(mRewardPlatform != null && listener != null) {
      mRewardPlatform.awardCurrency(currency,listener);
    }
  }

  public void registerOnCurrencyListeners(OnCurrencyResponseListener listener) {
    if(mRewardPlatform != null) {
      mRewardPlatform.registerOnCurrencyListeners(listener);
    }
  }

  public void unregisterOnCurrencyListeners(OnCurrencyResponseListener listener)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.unregisterOnCurrencyListeners(listener);
    }
  }

  public void registerOnConnectionListeners(OnConnectionListener listener) {
    if(mRewardPlatform != null) {
      mRewardPlatform.registerOnConnectionListeners(listener);
    }
  }

  public void unregisterOnConnectionListeners(OnConnectionListener listener)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.unregisterOnConnectionListeners(listener);
    }
  }

  /**
   * Returns false before init has created a platform.
   */
  public boolean isContentReady()
  {
    if(mRewardPlatform != null) {
      return mRewardPlatform.isContentReady();
    }
    return false;
  }

  public void unregisterOnAwardVideoLoadListeners(OnLoadRewardVideoListener listener)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.unregisterOnAwardVideoLoadListeners(listener);
    }
  }

  public void unregisterOnRewardAdvDisplayListeners(OnRewardAdvDisplayListener listener)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.unregisterOnRewardAdvDisplayListeners(listener);
    }
  }

  public void getCurrency()
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.getCurrency();
    }
  }

  public void spendCurrency(RewardItem currency)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.spendCurrency(currency);
    }
  }

  public void registerOnAwardVideoLoadListeners(OnLoadRewardVideoListener listener)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.registerOnAwardVideoLoadListeners(listener);
    }
  }
  public void registerOnRewardAdvDisplayListeners(OnRewardAdvDisplayListener listener)
  {
    if(mRewardPlatform != null) {
      mRewardPlatform.registerOnRewardAdvDisplayListeners(listener);
    }
  }

}
