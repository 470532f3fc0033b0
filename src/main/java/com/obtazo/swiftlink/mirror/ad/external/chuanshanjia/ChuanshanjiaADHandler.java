/*
 * Connects the app's ad layer to the TTAdSdk library. init configures the SDK, and each load
 * method builds an AdSlot, creates a TTAdNative for the given context and requests one ad
 * asynchronously. SDK callbacks then put rendered views into the caller's container, forward
 * events to the caller's listener or shower, and send load and render errors to UMengManager.
 * Interstitial and rewarded loads return their shower at once, already holding a wrapper that the
 * load callback fills in later, so the wrapper has no ad until that callback runs. Those two loads
 * are dropped when ExternalADManager's canShowAd returns false.
 */
package com.obtazo.swiftlink.mirror.ad.external.chuanshanjia;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.obtazo.swiftlink.mirror.ad.external.ADHandler;
import com.obtazo.swiftlink.mirror.ad.external.EmbeddedADListener;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADListener;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADShower;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;
import com.obtazo.swiftlink.mirror.ad.external.SplashADListener;
import com.obtazo.swiftlink.mirror.analytics.UMengManager;

import java.util.List;
import java.util.Map;

public class ChuanshanjiaADHandler implements ADHandler {
    @Override
    public void init(Context context) {
        // Every load method gets its manager from TTAdSdk.getAdManager(), so this configuration is
        // expected to happen before any load; asyncInit(true) asks the SDK to initialize
        // asynchronously.
        TTAdSdk.init(context,
                new TTAdConfig.Builder()
                        .appId("YOUR_CSJ_APP_ID")
                        .useTextureView(true)
                        .appName("雨燕投屏")
                        .titleBarTheme(1)
                        .allowShowNotify(true)
                        .debug(false)
                        .directDownloadNetworkType(4)
                        .supportMultiProcess(false)
                        .asyncInit(true)
                        .build());
    }
    /**
     * Used by loadNativeAD. Choosing a dislike reason empties the container so the ad disappears,
     * while showing, cancelling or refusing the dialog changes nothing.
     */
    private void bindDislikeAction(TTNativeExpressAd nativeExpressAd,Activity context, ViewGroup container)
    {
        //设置dislike弹窗
        nativeExpressAd.setDislikeCallback(context, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value) {
                container.removeAllViews();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onRefuse() {
            }
        });
    }

    /**
     * Requests one 300 by 75 express banner; the outcome appears only in the container and in
     * analytics events.
     */
    @Override
    public void loadBannerAD(Activity context, ExternalADManager.PositionBanner position, EmbeddedADListener listener, ViewGroup container) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_BANNER_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(300, 75)
                .build();

        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        TTAdNative ttAdNative = ttAdManager.createAdNative(context);
        // A new TTAdNative is created for each request and bound to the activity passed in.
        ttAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load clears whatever banner the container held, so an earlier ad does
                // not stay on screen.
                container.removeAllViews();
                UMengManager.sendCSJBannerAdvErrorEventData(code,message);

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // Only the first entry is used, matching the count of one requested; a null or
                // empty list leaves the container as it was.
                if(list != null && list.size() != 0)
                {
                    TTNativeExpressAd ad = list.get(0);
                    // 30 * 1000 gives 30000, read as milliseconds, so there are 30 seconds between
                    // rotations.
                    ad.setSlideIntervalTime(30 * 1000);//设置广告播放间隔（轮播）时间
                    ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

                        @Override
                        public void onAdClicked(View view, int type) {
                        }

                        @Override
                        public void onAdShow(View view, int type) {
                        }

                        @Override
                        public void onRenderFail(View view, String msg, int code) {
                            // Render failures are only logged, and the container keeps its
                            // previous content.
                            UMengManager.sendCSJBannerAdvErrorEventData(code,msg);
                        }

                        @Override
                        public void onRenderSuccess(View view, float width, float height) {
                            container.removeAllViews();
                            container.addView(view);

                        }
                    });
                    // The view reaches the screen only through onRenderSuccess above, after this
                    // render call.
                    ad.render();
                    ad.setDislikeCallback(context, new TTAdDislike.DislikeInteractionCallback() {
                        @Override
                        public void onShow() {

                        }

                        @Override
                        public void onSelected(int position, String value) {

                            container.removeAllViews();
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onRefuse() {

                        }
                    });


                }

            }
        });

    }

    @Override
    public void destroyBannerAD(ViewGroup container) {
        // Only empties the container; the TTNativeExpressAd object is not kept anywhere for this
        // method to release.
        container.removeAllViews();
    }

    @Override
    public void setPersonalizedState(boolean pIsPersonalized, Map<String, String> data) {
        // This handler's requests carry no personalization setting.
    }

    @Override
    public boolean needCheckPermission() {
        // False tells the caller that no permission check is needed before this handler loads ads.
        return false;
    }

    /**
     * Requests one 600 by 300 express ad. Unlike the banner, load errors and render failures both
     * reach listener.onADLoadFailed with the SDK code as well as analytics, and clicks reach
     * listener.onADClicked.
     */
    @Override
    public void loadNativeAD(Activity context, ExternalADManager.PositionNative position, EmbeddedADListener listener, ViewGroup container) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_NATIVE_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(600, 300)
                .build();
        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        // Lets the SDK request any permissions it needs through this activity before the native
        // instance is created.
        ttAdManager.requestPermissionIfNecessary(context);
        TTAdNative ttAdNative = ttAdManager.createAdNative(context);
        ttAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message){
                if(listener != null)
                    listener.onADLoadFailed(code);

                UMengManager.sendCSJNativeAdvErrorEventData(code,message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads){
                // A null or empty result, or a null first entry, ends the load without telling the
                // listener.
                if (ads == null || ads.isEmpty() || ads.get(0) == null) {
                    return;
                }
                TTNativeExpressAd ttAd = ads.get(0);
                ttAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        if(listener != null)
                            listener.onADClicked();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        if(listener != null)
                            listener.onADLoadFailed(code);

                        UMengManager.sendCSJNativeAdvErrorEventData(code,msg);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height){
                        // Replaces any previous native ad, so the container holds only the newly
                        // rendered view.
                        container.removeAllViews();
                        container.addView(view);
                    }
                });

                // The dislike callback and interaction listener are both in place before render()
                // begins.
                bindDislikeAction(ttAd,context, container);
                ttAd.render();

            }
        });

    }

    /**
     * Does nothing: the rendered view stays in the container until the caller clears it or a
     * dislike choice does.
     */
    @Override
    public void destroyNativeAD(ViewGroup container) {

    }

    /**
     * Returns the shower before the asynchronous load finishes. The wrapper inside it has no ad or
     * activity until onNativeExpressAdLoad sets them.
     */
    @Override
    public InterstitialADShower loadInterstitialAD(Activity context, ExternalADManager.PositionInterstitial position, InterstitialADListener listener) {
        InterstitialADShower shower = new InterstitialADShower(context);
        ChuanshanjiaInterstitalAD csjInterstitalAD = new ChuanshanjiaInterstitalAD();


        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_INTERSTITIAL_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(300, 300)
                .build();

        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        TTAdNative ttAdNative = ttAdManager.createAdNative(context);
        ttAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                if(listener != null){
                    listener.onADLoadFailed(code);
                }
                UMengManager.sendCSJInterstitialAdvErrorEventData(code,msg);

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result ends silently: neither the shower nor the listener is
                // told, and the shower keeps an empty wrapper.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                // When ads are not allowed, the loaded ad is discarded and the shower destroyed,
                // and the listener hears nothing.
                if(ExternalADManager.getInstance().canShowAd()) {
                    // The load is announced first to the shower, then to the listener, and only
                    // then does the ad render.
                    shower.onADLoaded();
                    if(listener != null)
                        listener.onADLoaded();

                    TTNativeExpressAd  ttAd = ads.get(0);
                    csjInterstitalAD.setActivity(context);
                    csjInterstitalAD.setAd(ttAd);
                    bindAdListener(ttAd,context,listener,shower);
                    ttAd.render();
                }
                else{
                    shower.destroy();
                }

            }
        });
        // This is attached before the load completes, which is why the wrapper gets its ad and
        // activity through setters later.
        shower.setInterstitialAD(csjInterstitalAD);
        return shower;
    }

    @Override
    public void destroyInterstitialAD(InterstitialADShower ad) {

    }

    /**
     * Sends dismiss, click and show events first to the shower and then to the listener. A
     * download listener is attached only for download-type ads.
     */
    private void bindAdListener(TTNativeExpressAd ad, Activity context, InterstitialADListener listener, InterstitialADShower shower) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                shower.onADClosed();
                if(listener != null){
                    listener.onADClosed();
                }

                // Runs after both close notifications, so the tip appears once the interstitial is
                // gone.
                ExternalADManager.getInstance().showBuyAdRemoveTip(context);
            }

            @Override
            public void onAdClicked(View view, int type) {
                shower.onADClicked();
                if(listener != null){
                    listener.onADClicked();
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                shower.onADOpened();
                if(listener != null){
                    listener.onADOpened();
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                // Only logged: the shower and listener have already received onADLoaded, so they
                // get no failure notice.
                UMengManager.sendCSJInterstitialAdvErrorEventData(code,msg);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {

            }
        });
        bindDislike(ad,context);
        // 4: download-type interaction
        if (ad.getInteractionType() != 4){
            return;
        }
        // Every download callback is empty, so download progress has no effect here.
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }
        });
    }

    /**
     * Each dialog outcome except showing produces a long toast: thanks for a chosen reason, a
     * cancel notice, or a note that feedback was already submitted.
     */
    private void bindDislike(TTNativeExpressAd ad, Activity context) {
        ad.setDislikeCallback(context, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value) {
                Toast.makeText(context,"感谢您的反馈!我们将为您带来更优质的广告体验", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(context,"点击取消", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onRefuse() {
                Toast.makeText(context,"您已成功提交反馈，请勿重复提交哦！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Always returns null, so the caller learns results only through splashADListener. Errors,
     * timeouts and a null ad all end in onNoAD, and the last two use code 0.
     */
    @Override
    public InterstitialADShower loadSplashAD(Activity context, ViewGroup container, TextView skip, String appId, int fetchDelay, SplashADListener splashADListener) {
        final AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_SPLASH_CODE_ID")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .build();

        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        TTAdNative ttAdNative = ttAdManager.createAdNative(context);
        // Passed to loadSplashAd as the fetch timeout, 4000 milliseconds. When it expires,
        // onTimeout reports code 0 with the message timeout.
        int AD_TIME_OUT = 4000;
        ttAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                splashADListener.onNoAD(code,message);

                UMengManager.sendCSJSplashAdvErrorEventData(code,message);
            }

            @Override
            public void onTimeout() {
                splashADListener.onNoAD(0,"timeout");
                UMengManager.sendCSJSplashAdvErrorEventData(0,"timeout");
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad is reported to splashADListener as no ad, with code 0.
                if(ad == null) {
                    splashADListener.onNoAD(0,"no ad");
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // With a null container the view is never shown and onADPresent is not called, yet
                // the click and dismiss callbacks are still bound below.
                if (container != null) {
                    // onADPresent fires after the container is cleared but before the splash view
                    // is added.
                    container.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    splashADListener.onADPresent();

                    container.addView(view);

                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {

                        splashADListener.onADClicked();

                    }
                    @Override
                    public void onAdShow(View view, int type) {
                    }
                    @Override
                    public void onAdSkip() {

                        // Skipping and running out of time both end the splash the same way,
                        // through onADDismissed.
                        splashADListener.onADDismissed();

                    }
                    @Override
                    public void onAdTimeOver() {

                        splashADListener.onADDismissed();
                    }
                });


                // 4: download-type interaction
                if(ad.getInteractionType() == 4){
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;
                        @Override
                        public void onIdle() {

                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {

                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {

                        }
                    });
                }
            }
        }, AD_TIME_OUT);
        return null;
    }

    /**
     * Returns the shower at once. The wrapper receives the ad, listener and activity only when the
     * load succeeds and canShowAd allows it; otherwise the ad is dropped without destroying the
     * shower or telling the listener.
     */
    @Override
    public RewardedADShower loadRewardedAD(Context context, ExternalADManager.PositionRewarded position, RewardedADListener listener) {
        RewardedADShower shower = new RewardedADShower(context);
        ChuanshanjiaRewardedAD chuanshanjiaRewardedAD = new ChuanshanjiaRewardedAD();
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_REWARDED_CODE_ID")
                .setSupportDeepLink(true)
                .setRewardName("time") //奖励的名称
                .setRewardAmount(2)  //奖励的数量
                .setExpressViewAcceptedSize(500,500)
                .setUserID("")//用户id
                .setOrientation(1)//视频方向：竖屏
                .build();

        TTAdManager ttAdManager = TTAdSdk.getAdManager();
        TTAdNative ttAdNative = ttAdManager.createAdNative(context);
        //请求广告
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                if(listener != null){
                    // Errors go to listener.onError with the SDK code and message, then to
                    // analytics.
                    listener.onError(code,message);
                }
                UMengManager.sendCSJRewardAdvErrorEventData(code,message);
            }

            //视频资源缓存到本地的回调
            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                if(ExternalADManager.getInstance().canShowAd()){
                    shower.onADLoad();
                    if(listener != null){
                        listener.onADLoad();
                    }
                    chuanshanjiaRewardedAD.setAd(ad);
                    chuanshanjiaRewardedAD.setListener(listener);
                    // The cast requires context to be an Activity; any other Context throws
                    // ClassCastException here, inside the load callback.
                    chuanshanjiaRewardedAD.setActivity((Activity) context);

                }
            }
        });

        shower.setRewardedAD(chuanshanjiaRewardedAD);
        return shower;
    }

    @Override
    public void destroyRewardedAD(RewardedADShower ad) {

    }
}
