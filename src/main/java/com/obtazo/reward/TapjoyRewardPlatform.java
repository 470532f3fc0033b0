/*
 * Implements RewardPlatform on the Tapjoy SDK. connect starts the SDK session. On success it
 * records the connection, notifies listeners and loads the rewarded-video placement, and a new
 * load follows each time a shown video is dismissed. Award, spend and balance calls go straight to
 * the SDK, and their asynchronous results are turned into the base class's report methods or a
 * per-call listener. rewardPlacement is replaced on every load and is read by showRewardedVideo
 * and the readiness checks.
 */
package com.obtazo.reward;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obtazo.reward.entity.RewardItem;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJAwardCurrencyListener;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Hashtable;

class TapjoyRewardPlatform extends RewardPlatform {
  private static String TAG = TapjoyRewardPlatform.class.getSimpleName();

  // 激励视频广告位
  private TJPlacement rewardPlacement;

  /**
   * Both ids are copied from the builder. mAppId is used on connect, and mRewardPlaceId is used on
   * the first load and on every reload.
   */
  private String mAppId;

  private String mRewardPlaceId;

  public TapjoyRewardPlatform(Builder builder) {
    mAppId = builder.getAppId();
    mRewardPlaceId = builder.getRewardAdPlaceId();
  }

  @Override
  public void connect(Context context) throws NoSuchMethodError {
    Hashtable<String, Object> connectFlags = new Hashtable<>();
    connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
    // The result arrives asynchronously through the listener. The video load starts only after
    // success, so until then rewardPlacement stays null and showRewardedVideo returns early.
    Tapjoy.connect(context, mAppId, connectFlags,
        new TJConnectListener() {

          @Override
          public void onConnectSuccess() {

            TapjoyLog.i(TAG, "onConnectSuccess");
            //广告平台已经连接
            mIsConnected = true;
            reportConnection(mIsConnected);

            //连接成功开始加载广告视频
            loadAwardVideo(mRewardPlaceId);
          }

          @Override
          public void onConnectFailure() {
            //广告平台已经连接失败
            mIsConnected = false;
            TapjoyLog.i(TAG, "onConnectFailure");
            reportConnection(mIsConnected);
          }
        });
  }

  /**
   * Tells video-load listeners the video is not ready, then creates a new placement that replaces
   * the previous one. Readiness is reported as true only from onContentReady.
   */
  private void loadAwardVideo(String placementId) {
    reportRewardVideo(false);
    rewardPlacement = Tapjoy.getPlacement(placementId, new TJPlacementListener() {

      @Override
      public void onRequestSuccess(TJPlacement placement) {
        TapjoyLog.i(TAG, "onRequestSuccess for placement " + placement.getName());

        // A successful request can still have no ad. That case is only logged, so listeners are
        // not told it is ready.
        if (!placement.isContentAvailable()) {

          TapjoyLog.i(TAG, "No award content available");
        }
      }

      @Override
      public void onRequestFailure(TJPlacement placement, TJError error) {
        // A failed request is only logged and not retried here. A later showRewardedVideo call
        // reloads if no content is available.
        TapjoyLog.i(TAG, "Offerwall error: " + error.message);
      }

      @Override
      public void onContentReady(TJPlacement placement) {
        reportRewardVideo(true);
        TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());
      }

      @Override
      public void onContentShow(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentShow for placement " + placement.getName());
      }

      @Override
      public void onContentDismiss(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentDismiss for placement " + placement.getName());

        // Listeners hear about the dismissal before the reload starts, and the reload then reports
        // the video as not ready again.
        reportAdvDismiss();
        //播放完毕之后开始加载下一次的广告
        loadAwardVideo(mRewardPlaceId);
      }

      @Override
      public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        TapjoyLog.i(TAG, "onPurchaseRequest for placement " + placement.getName());
      }

      @Override
      public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        TapjoyLog.i(TAG, "onRewardRequest for placement " + placement.getName());
      }

      @Override
      public void onClick(TJPlacement placement) {
        TapjoyLog.i(TAG, "onClick for placement " + placement.getName());
      }});


    rewardPlacement.setVideoListener(new TJPlacementVideoListener() {
      @Override
      public void onVideoStart(TJPlacement placement) {
        Log.i(TAG, "Video has started has started for: " + placement.getName());
      }

      @Override
      public void onVideoError(TJPlacement placement, String error) {
        Log.i(TAG, "Video error: " + error + " for " + placement.getName());
      }

      @Override
      public void onVideoComplete(TJPlacement placement) {
        Log.i(TAG, "Video has completed for: " + placement.getName());
      }
    });

    // The request is made last, so both the placement listener and the video listener are attached
    // before any callback can arrive.
    rewardPlacement.requestContent();
  }

  @Override
  public void showRewardedVideo(final Activity activity) {
    if (rewardPlacement == null) {
      return;
    }

    // The activity is handed to the SDK first. showContent then runs on the Android main thread
    // because of subscribeOn, so this method can be called from any thread.
    if (rewardPlacement.isContentReady()) {
      Tapjoy.setActivity(activity);
      Observable.create(new ObservableOnSubscribe<Object>() {
        @Override
        public void subscribe(ObservableEmitter<Object> e) throws Exception {
          rewardPlacement.showContent();
          // The emitted value only drives the log consumer, which runs on the shared io scheduler.
          e.onNext("");
        }
      })
      .subscribeOn(AndroidSchedulers.mainThread())
      .observeOn(Schedulers.io())
      .subscribe(new Consumer<Object>() {
        @Override
        public void accept(Object o) throws Exception {
          Log.d("---", "end showRewardedVideo");
        }
      });
    } else {
      // Content that is available but not yet ready is left to finish loading. Only when no
      // content is available is a new request made, so calling this with no ad starts a reload
      // instead of showing anything.
      if (!rewardPlacement.isContentAvailable()) {
       //没有广告的情况下，重新加载广告
        loadAwardVideo(mRewardPlaceId);
      }
    }
  }

  @Override
  public void spendCurrency(final RewardItem rewardItem) {

    // rewardItem must be non-null, since its coin count is the amount to spend. On failure,
    // listeners receive a balance of 0 rather than a real balance.
    Tapjoy.spendCurrency(rewardItem.getCoins(), new TJSpendCurrencyListener() {

      @Override
      public void onSpendCurrencyResponse(String currencyName, int balance) {
        reportSpendCurrency(false,balance,rewardItem);
      }

      @Override
      public void onSpendCurrencyResponseFailure(String error) {
        reportSpendCurrency(true,0,rewardItem);
      }

    });
  }



  @Override
  public void awardCurrency(final int currency) {
    Log.i("awardCurrency","begin awardCurrency " + currency);
    // The requested amount is captured and reported in both outcomes. On failure, the error text
    // takes the currency-name slot and the balance is 0. The end log prints before the
    // asynchronous response arrives.
    Tapjoy.awardCurrency(currency, new TJAwardCurrencyListener() {
      @Override
      public void onAwardCurrencyResponse(String currencyName, int balance) {
        Log.i("awardCurrency","awardCurrency" + currencyName + balance);
        reportAwardCurrency(false,currency,currencyName,balance);
      }
      @Override
      public void onAwardCurrencyResponseFailure(String error) {
        Log.i("awardCurrency","awardCurrency" + error);
        reportAwardCurrency(true,currency,error,0);
      }
    });
    Log.i("awardCurrency","end awardCurrency " + currency);
  }


  @Override
  public void awardCurrency(final int currency, final OnAwardResponseListener onAwardResponseListener) {
    Log.i("awardCurrency","begin awardCurrency " + currency);
    // The registered currency listeners are bypassed, so only the given listener hears the result.
    // For example, awarding 10 that fails delivers (true, 10, 0).
    Tapjoy.awardCurrency(currency, new TJAwardCurrencyListener() {
      @Override
      public void onAwardCurrencyResponse(String currencyName, int balance) {
        Log.i("awardCurrency","awardCurrency" + currencyName + balance);
        if(onAwardResponseListener != null)
        {
          onAwardResponseListener.onAwardCurrencyResponse(false,currency,balance);
        }

      }
      @Override
      public void onAwardCurrencyResponseFailure(String error) {
        Log.i("awardCurrency","awardCurrency" + error);
        if(onAwardResponseListener != null)
        {
          onAwardResponseListener.onAwardCurrencyResponse(true,currency,0);
        }
      }
    });
    Log.i("awardCurrency","end awardCurrency " + currency);
  }

  @Override
  public void getCurrency() {

    // On failure, the error message is reported in place of the currency name, with a balance of
    // zero.
    Tapjoy.getCurrencyBalance( new TJGetCurrencyBalanceListener() {
      @Override
      public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        reportGetCurrency(false,currencyName,balance);
      }

      @Override
      public void onGetCurrencyBalanceResponseFailure(String error) {
        reportGetCurrency(true,error,0);
      }
    });
  }

  @Override
  public boolean isContentReady() {
    // Returns false until the first load after a successful connect has created a placement.
    if (rewardPlacement == null) {
      return false;
    }
    return rewardPlacement.isContentReady();
  }

  @Override
  public boolean isContentAvailable() {
    if (rewardPlacement == null) {
      return false;
    }
    return rewardPlacement.isContentAvailable();
  }

}
