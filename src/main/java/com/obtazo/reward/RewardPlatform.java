/*
 * Defines the abstract reward-ad platform that RewardPlatformManager drives. A nested Builder
 * collects the platform type, app id and placement id, and its build method hands the builder to a
 * private Factory, which picks the concrete subclass. Subclasses implement connecting, showing a
 * rewarded video and the currency calls, then pass results back through the protected report
 * methods. Those methods send each event to every listener in the matching list held here.
 * mIsConnected and mIsRewardVideoLoad are passed to a connection or video-load listener as soon as
 * it registers, so a late listener still gets a starting state.
 */
package com.obtazo.reward;

import android.app.Activity;
import android.content.Context;

import com.obtazo.reward.entity.RewardItem;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class RewardPlatform {

  /**
   * Settings are collected through chained setters, and any field left unset stays null. build
   * passes the builder itself to the factory, which reads platformType straight from it.
   */
  static class Builder
  {

    private PlatformType platformType;

    private String appId;

    private String rewardAdPlaceId;

    public String getAppId() {
      return appId;
    }

    public Builder setAppId(String appId) {
      this.appId = appId;
      return this;
    }

    public String getRewardAdPlaceId() {
      return rewardAdPlaceId;
    }

    public Builder setRewardAdPlaceId(String rewardAdPlaceId) {
      this.rewardAdPlaceId = rewardAdPlaceId;
      return this;
    }

    public PlatformType getPlatformType() {
      return platformType;
    }

    public Builder setPlatformType(PlatformType platformType) {
      this.platformType = platformType;
      return this;
    }


    /**
     * Returns null for any platform type the factory has no case for. A null platformType makes
     * the enum switch throw NullPointerException.
     */
    public RewardPlatform build()
    {
      return Factory.create(this);
    }
  }

  /**
   * 发放货币回调
   */
  public interface OnAwardResponseListener
  {
    /**
     * Per-call result callback, used instead of the registered currency listeners. In the Tapjoy
     * implementation, result is true on failure and currency is the requested amount. amount
     * receives the balance, or 0 on failure.
     */
    void onAwardCurrencyResponse(boolean result,int currency,int amount);
  }

  private static class Factory
  {

    public static RewardPlatform create(Builder builder)
    {
      switch (builder.platformType)
      {
        case Tapjoy:
        {
          return new TapjoyRewardPlatform(builder);
        }

        default:
        {
          return null;
        }


      }
    }

  }


  /**
   * Each list holds distinct non-null listeners, because the register methods enforce this. The
   * report methods walk each list in registration order.
   */
  protected ArrayList<OnConnectionListener> mOnConnectionListeners = new ArrayList<>();
  protected ArrayList<OnLoadRewardVideoListener> mOnAwardVideoLoadListenerListeners = new ArrayList<>();
  protected ArrayList<OnCurrencyResponseListener> mOnCurrencyListenerResponseListeners = new ArrayList<>();
  protected ArrayList<OnRewardAdvDisplayListener> mOnRewardAdvDisplayListeners = new ArrayList<>();

  /**
   * The subclass sets this on connect success or failure, and it is replayed to each newly
   * registered connection listener.
   */
  protected boolean mIsConnected = false;
  /**
   * Replayed to each newly registered video-load listener as its starting state.
   */
  protected boolean mIsRewardVideoLoad = false;

  public abstract void connect(Context context);

  public abstract void showRewardedVideo(Activity activity);

  public abstract void spendCurrency(RewardItem rewardItem);

  public abstract void awardCurrency(int currency);
  public abstract void awardCurrency(int currency, OnAwardResponseListener listener);

  public abstract void getCurrency();

  public abstract boolean isContentReady();

  public abstract boolean isContentAvailable();

  /**
   * Null and duplicate listeners are skipped, so registering twice does not cause double
   * callbacks. A newly added listener gets the current mIsConnected at once, on the caller's
   * thread, while the lock is still held.
   */
  public synchronized void registerOnConnectionListeners(OnConnectionListener listener) {
    if (listener == null || mOnConnectionListeners.contains(listener)) {
      return;
    }

    mOnConnectionListeners.add(listener);
    //通知监听器连接的结果
    listener.onConnectionChanged(mIsConnected);
  }

  /**
   * Removing a listener that was never registered does nothing, since ArrayList.remove just
   * returns false.
   */
  public synchronized void unregisterOnConnectionListeners(OnConnectionListener listener)
  {
    if (listener == null) {
      return;
    }
    mOnConnectionListeners.remove(listener);
  }

  public synchronized void registerOnCurrencyListeners(OnCurrencyResponseListener listener) {
    if (listener == null || mOnCurrencyListenerResponseListeners.contains(listener)) {
      return;
    }

    mOnCurrencyListenerResponseListeners.add(listener);
  }

  public synchronized void unregisterOnCurrencyListeners(OnCurrencyResponseListener listener)
  {
    if (listener == null) {
      return;
    }
    mOnCurrencyListenerResponseListeners.remove(listener);
  }

  /**
   * As with connection listeners, a new listener is told the current mIsRewardVideoLoad right
   * after it is added.
   */
  public synchronized void registerOnAwardVideoLoadListeners(OnLoadRewardVideoListener listener) {
    if (listener == null || mOnAwardVideoLoadListenerListeners.contains(listener)) {
      return;
    }

    mOnAwardVideoLoadListenerListeners.add(listener);
    //通知监听器视频加载的状态
    listener.onLoadRewardVideo(mIsRewardVideoLoad);
  }

  public synchronized void unregisterOnAwardVideoLoadListeners(OnLoadRewardVideoListener listener)
  {
    if (listener == null) {
      return;
    }
    mOnAwardVideoLoadListenerListeners.remove(listener);
  }

  public synchronized void registerOnRewardAdvDisplayListeners(OnRewardAdvDisplayListener listener) {
    if (listener == null || mOnRewardAdvDisplayListeners.contains(listener)) {
      return;
    }

    mOnRewardAdvDisplayListeners.add(listener);
  }

  public synchronized void unregisterOnRewardAdvDisplayListeners(OnRewardAdvDisplayListener listener)
  {
    if (listener == null) {
      return;
    }
    mOnRewardAdvDisplayListeners.remove(listener);
  }



  /**
   * Notifies every connection listener in registration order. The caller must update mIsConnected
   * itself, because this method only passes the given state on.
   */
  protected void reportConnection(boolean state) {
    Iterator<OnConnectionListener> iter = mOnConnectionListeners.iterator();
    OnConnectionListener item;
    while (iter.hasNext()) {
      item = iter.next();
      item.onConnectionChanged(state);
    }
  }

  /**
   * Passes the given state to every video-load listener. It does not store it in
   * mIsRewardVideoLoad.
   */
  protected void reportRewardVideo(boolean state) {
    Iterator<OnLoadRewardVideoListener> iter = mOnAwardVideoLoadListenerListeners.iterator();
    OnLoadRewardVideoListener item;
    while (iter.hasNext()) {
      item = iter.next();
      item.onLoadRewardVideo(state);
    }
  }

  /**
   * amount is the requested award. currency carries the currency name on success or the error text
   * on failure, which matches the listener's argument order.
   */
  protected void reportAwardCurrency(boolean error,int amount,String currency,int balance) {
    Iterator<OnCurrencyResponseListener> iter = mOnCurrencyListenerResponseListeners.iterator();
    OnCurrencyResponseListener item;
    while (iter.hasNext()) {
      item = iter.next();
      item.onAwardCurrencyResponse(error, amount,currency,balance);
    }
  }

  protected void reportSpendCurrency(boolean error,int balance,RewardItem currency) {
    Iterator<OnCurrencyResponseListener> iter = mOnCurrencyListenerResponseListeners.iterator();
    OnCurrencyResponseListener item;
    while (iter.hasNext()) {
      item = iter.next();
      item.onSpendCurrencyResponse(error, balance,currency);
    }
  }

  protected void reportGetCurrency(boolean error,String currency,int balance) {
    Iterator<OnCurrencyResponseListener> iter = mOnCurrencyListenerResponseListeners.iterator();
    OnCurrencyResponseListener item;
    while (iter.hasNext()) {
      item = iter.next();
      item.onGetCurrencyBalanceResponse(error, currency,balance);
    }
  }


  /**
   * The subclass calls this when a shown ad is dismissed.
   */
  protected void reportAdvDismiss() {
    Iterator<OnRewardAdvDisplayListener> iter = mOnRewardAdvDisplayListeners.iterator();
    OnRewardAdvDisplayListener item;
    while (iter.hasNext()) {
      item = iter.next();
      item.onAdvDismiss();
    }
  }

}
