/*
 * Adapts one third-party ad SDK to the app's ad interfaces by loading banner, native,
 * interstitial, splash and rewarded ads and passing each SDK callback on to the app's listeners.
 * Most loaders pick a position ID from the requested position enum, build the SDK object with an
 * anonymous listener, start the load and return at once, so results arrive later through
 * callbacks. When a banner, native, interstitial or rewarded ad finishes loading, the callback
 * first asks ExternalADManager.canShowAd; banner, native and interstitial ads that arrive when it
 * says no are destroyed. Load failures reach the listener as an error code and, when the SDK
 * supplies an error object, are sent to GAManager. The AdProvider methods near the end wrap the
 * ADHandler loaders in the newer listener and controller types.
 */
package com.obtazo.swiftlink.mirror.ad.external.tencent;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.activity.AdvertisementActivity;
import com.obtazo.swiftlink.mirror.ad.external.ADHandler;
import com.obtazo.swiftlink.mirror.ad.external.ADView;
import com.obtazo.swiftlink.mirror.ad.external.AdProvider;
import com.obtazo.swiftlink.mirror.ad.external.EmbeddedADListener;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADListener;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADShower;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;
import com.obtazo.swiftlink.mirror.ad.external.SplashADListener;
import com.obtazo.swiftlink.mirror.analytics.GAManager;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;

import ad.AdController;
import ad.AdDisplayer;
import ad.AdEventListener;
import ad.AdStateListener;
import ad.SplashAdCallback;

import java.util.List;
import java.util.Map;

public class BelreTorHandler implements ADHandler, AdProvider {
    String TAG = "BelreTorHandler";

    /**
     * Passes the application context and a fixed app ID string to the SDK initializer; its outcome
     * is not checked here.
     */
    @Override
    public void init(Context applicationContext) {
        GDTAdSdk.init(applicationContext, "YOUR_GDT_APP_ID");
    }

    /**
     * 个性化广告设置
     */
    @Override
    public void setPersonalizedState(boolean usePersonalizedAD, Map<String, String> userDataMap) {
        // Maps the boolean to the SDK's personalized flag, 1 when personalized ads are allowed and
        // 0 otherwise; the extra user data map is passed on in both branches, so opting out still
        // hands the map to the SDK.
        if (usePersonalizedAD) {
            GlobalSetting.setPersonalizedState(1);
            GlobalSetting.setExtraUserData(userDataMap);
        } else {
            GlobalSetting.setPersonalizedState(0);
            GlobalSetting.setExtraUserData(userDataMap);
        }

    }


    /**
     * True on API 23 and above, the levels where Android grants dangerous permissions at runtime
     * rather than at install.
     */
    @Override
    public boolean needCheckPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Loads one banner for positionBanner and, if it arrives while ads may be shown, makes it the
     * only child of parent. The wrapper exists before the SDK view so the callback can reach it,
     * and setUnifiedBannerView runs before loadAD, so getView already returns the new banner when
     * onADReceive fires. An exception during setup is printed and swallowed, and the listener then
     * gets no callback.
     */
    public void loadBannerAD(Activity activity, ExternalADManager.PositionBanner positionBanner, EmbeddedADListener embeddedADListener, ViewGroup parent) {
        try {
            TencentBannerADView externalBannerADView = new TencentBannerADView();
            UnifiedBannerView unifiedBannerView = new UnifiedBannerView(activity, getPositionId(positionBanner), new UnifiedBannerADListener() {
                @Override
                public void onNoAD(AdError adError) {
                    if (embeddedADListener != null) {
                        // A missing error object reaches the listener as code 0; only a present
                        // one is logged to analytics with its code and message.
                        int errorCode = adError != null ? adError.getErrorCode() : 0;
                        embeddedADListener.onADLoadFailed(errorCode);
                    }
                    if(adError!=null){
                        GAManager.sendTencentBannerAdvErrorEventData(adError.getErrorCode(), adError.getErrorMsg());
                    }
                }

                @Override
                public void onADReceive() {
                    // The show gate is checked when the ad arrives, not when it was requested, so
                    // an ad that lands after ads were turned off is destroyed at once and the
                    // listener hears nothing.
                    if(ExternalADManager.getInstance().canShowAd()){
                        if (parent != null) {
                            // The banner at index 0 of parent is destroyed before the container is
                            // cleared, so the old SDK view is released and not just detached; with
                            // a null parent nothing is placed and only the listener gets the view.
                            destroyBannerAD(parent);
                            parent.removeAllViews();
                            parent.addView(externalBannerADView.getView());
                        }
                        if (embeddedADListener != null) {
                            embeddedADListener.onADLoaded(externalBannerADView);
                        }
                    }else{
                        ((UnifiedBannerView)externalBannerADView.getView()).destroy();
                    }

                }

                @Override
                public void onADExposure() {
                    if (embeddedADListener != null) {
                        embeddedADListener.onADOpened();
                    }

                }

                @Override
                public void onADClosed() {
                    if (embeddedADListener != null) {
                        embeddedADListener.onADClosed();
                    }
                    // Once the listener has heard of the close, the manager shows its ad-removal
                    // purchase tip in the same activity.
                    ExternalADManager.getInstance().showBuyAdRemoveTip(activity);

                }

                @Override
                public void onADClicked() {
                    if (embeddedADListener != null) {
                        embeddedADListener.onADClicked();
                    }

                }

                @Override
                public void onADLeftApplication() {

                }
            });
            externalBannerADView.setUnifiedBannerView(unifiedBannerView);
            unifiedBannerView.loadAD();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only child index 0 is examined, and it is destroyed only if it is a banner SDK view; nothing
     * is removed from parent. An empty parent yields a null child and nothing happens; a null
     * parent throws inside the try and the exception is printed.
     */
    public void destroyBannerAD(ViewGroup parent) {
        try {
            View view = parent.getChildAt(0);
            if (view instanceof UnifiedBannerView) {
                ((UnifiedBannerView) view).destroy();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Requests a single full-width, auto-height native express ad and, when ads may be shown,
     * hands a wrapper to the listener and then attaches and renders the view in parent. Unlike the
     * banner path, the listener hears about the load before the view is attached or rendered.
     */
    public void loadNativeAD(Activity activity, ExternalADManager.PositionNative positionNative, EmbeddedADListener embeddedADListener, ViewGroup parent) {
        try {
            NativeExpressAD nativeExpressAD = new NativeExpressAD(
                    activity,
                    new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT),
                    getPositionId(positionNative),
                    new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onNoAD(AdError adError) {
                            if (embeddedADListener != null) {
                                int errorCode = adError != null ? adError.getErrorCode() : 0;
                                embeddedADListener.onADLoadFailed(errorCode);
                            }
                            if(adError!=null){
                                GAManager.sendTencentNativeAdvErrorEventData(adError.getErrorCode(), adError.getErrorMsg());
                            }
                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> list) {

                            if (ExternalADManager.getInstance().canShowAd()) {
                                // loadAD(1) below asks for one ad, so only the first element of
                                // the list is used.
                                NativeExpressADView nativeExpressADView = list.get(0);
                                if (embeddedADListener != null) {
                                    embeddedADListener.onADLoaded(new TencentNativeADView(nativeExpressADView));
                                }
                                if (parent != null) {
                                    // The previous native view is destroyed before the container
                                    // is emptied, as in the banner path.
                                    destroyNativeAD(parent);
                                    parent.removeAllViews();
                                    // A FrameLayout parent gets match-parent width, wrap-content
                                    // height and bottom gravity, a LinearLayout parent gets its
                                    // own params type with the same width and height, and any
                                    // other parent uses addView's default params.
                                    ViewGroup.MarginLayoutParams params = null;
                                    if (parent instanceof FrameLayout) {
                                        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                                    } else if (parent instanceof LinearLayout) {
                                        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                                    }
                                    if (params != null) {
                                        parent.addView(nativeExpressADView, params);
                                    } else {
                                        parent.addView(nativeExpressADView);
                                    }
                                    // render is called only after the view is in the hierarchy;
                                    // when parent is null nothing here renders the view.
                                    nativeExpressADView.render();
                                }
                            } else {
                                // An ad refused by the show gate is destroyed right away and the
                                // listener is not called.
                                NativeExpressADView nativeExpressADView = list.get(0);
                                nativeExpressADView.destroy();
                            }


                        }

                        @Override
                        public void onRenderFail(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onRenderSuccess(NativeExpressADView nativeExpressADView) {

                        }

                        @Override
                        public void onADExposure(NativeExpressADView nativeExpressADView) {
                            if (embeddedADListener != null) {
                                embeddedADListener.onADOpened();
                            }
                        }

                        @Override
                        public void onADClicked(NativeExpressADView nativeExpressADView) {
                            if (embeddedADListener != null) {
                                embeddedADListener.onADClicked();
                            }

                        }

                        @Override
                        public void onADClosed(NativeExpressADView nativeExpressADView) {
                            if (embeddedADListener != null) {
                                embeddedADListener.onADClosed();
                            }
                            ExternalADManager.getInstance().showBuyAdRemoveTip(activity);
                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView nativeExpressADView) {

                        }
                    }
            );
            nativeExpressAD.setVideoOption(new VideoOption.Builder()
                    .setAutoPlayPolicy(1) // 自动播放策略
                    .setAutoPlayMuted(true) // 自动播放时为静音
                    .build());
            nativeExpressAD.setMinVideoDuration(0);//返回广告最小视频时长
            nativeExpressAD.setMaxVideoDuration(30);//返回广告最大视频时长
            // Starts the request for exactly one ad; all further work happens in the listener
            // above.
            nativeExpressAD.loadAD(1);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like destroyBannerAD for native views, but checks for a null parent itself and so does
     * not reach the catch in that case.
     */
    public void destroyNativeAD(ViewGroup parent) {
        try {
            View view = null;
            if (parent != null) {
                view = parent.getChildAt(0);
            }
            if (view instanceof NativeExpressADView) {
                ((NativeExpressADView) view).destroy();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * The shower is built first so every SDK callback can update it, gets the wrapped ad before
     * loadAD, and is returned at once while loading continues; the caller gets null only if setup
     * throws. Loaded, opened, clicked and closed events reach the shower before the optional
     * listener, so the shower's state is already current when the listener runs.
     */
    @Override
    public InterstitialADShower loadInterstitialAD(Activity activity, ExternalADManager.PositionInterstitial positionInterstitial, InterstitialADListener interstitialADListener) {
        try {
            InterstitialADShower interstitialADShower = new InterstitialADShower(activity);
            UnifiedInterstitialAD insertAD = new UnifiedInterstitialAD(activity, getPositionId(positionInterstitial), new UnifiedInterstitialADListener() {
                /**
                 * 广告加载成功，可在此回调后进行广告展示
                 */
                @Override
                public void onADReceive() {
                    // If ads may no longer be shown when the ad arrives, the shower is destroyed
                    // and neither it nor the listener learns of the load.
                    if(ExternalADManager.getInstance().canShowAd()){
                        interstitialADShower.onADLoaded();
                        if (interstitialADListener != null) {
                            interstitialADListener.onADLoaded();
                        }
                    }else{
                        interstitialADShower.destroy();
                    }
                }

                /**
                 * 视频素材缓存成功
                 */
                @Override
                public void onVideoCached() {

                }

                @Override
                public void onNoAD(AdError adError) {


                    if (interstitialADListener != null) {
                        // As in the other loaders, a null error becomes code 0 for the listener
                        // and is not logged.
                        int errorCode = adError != null ? adError.getErrorCode() : 0;
                        interstitialADListener.onADLoadFailed(errorCode);
                    }

                    if(adError!=null){
                        GAManager.sendTencentInterstitialAdvErrorEventData(adError.getErrorCode(), adError.getErrorMsg());
                    }
                }

                @Override
                public void onADOpened() {
                    interstitialADShower.onADOpened();
                    if (interstitialADListener != null) {
                        interstitialADListener.onADOpened();
                    }

                }

                @Override
                public void onADExposure() {

                }

                @Override
                public void onADClicked() {
                    interstitialADShower.onADClicked();
                    if (interstitialADListener != null) {
                        interstitialADListener.onADClicked();
                    }

                }

                @Override
                public void onADLeftApplication() {

                }

                @Override
                public void onADClosed() {
                    interstitialADShower.onADClosed();
                    if (interstitialADListener != null) {
                        interstitialADListener.onADClosed();
                    }
                    ExternalADManager.getInstance().showBuyAdRemoveTip(activity);
                }

                @Override
                public void onRenderSuccess() {

                }

                @Override
                public void onRenderFail() {

                }

            });
            insertAD.setVideoOption(new VideoOption.Builder()
                    .setAutoPlayMuted(true) // 自动播放时为静音
                    .setAutoPlayPolicy(1) // 自动播放策略
                    .build());
            // Caps the interstitial's video duration at 5, far below the limit of 30 used for
            // native ads.
            insertAD.setMaxVideoDuration(5);
            interstitialADShower.setInterstitialAD(new TencentInterstitialAD(insertAD));
            insertAD.loadAD();
            return interstitialADShower;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }




    /**
     * Fetches a splash ad and shows it directly in adContainer. The positionId string is used as the
     * position ID, and an empty string selects the default splash position. This method always
     * returns null. The listener must not be null, because every callback calls it without a
     * check.
     */
    public InterstitialADShower loadSplashAD(Activity activity, ViewGroup adContainer, TextView skip, String positionId, int fetchDelay, SplashADListener listener) {
        // Any exception while building or starting the splash ad is printed; the caller still gets
        // null and the listener is not told.
        try {
            // 应用开屏
            String posId = TextUtils.isEmpty(positionId) ? "YOUR_SPLASH_POS_ID" : positionId;
            SplashAD splashAD = new SplashAD(activity, posId, new com.qq.e.ads.splash.SplashADListener() {
                @Override
                public void onADDismissed() {
                    listener.onADDismissed();
                }

                @Override
                public void onNoAD(AdError adError) {
                    // A null error reaches the listener as code 0 with an empty message; only a
                    // real error is logged to analytics.
                    listener.onNoAD(adError != null ? adError.getErrorCode() : 0, adError != null ? adError.getErrorMsg() : "");
                    if(adError!=null){
                        GAManager.sendTencentSplashAdvErrorEventData(adError.getErrorCode(), adError.getErrorMsg());
                    }
                }

                @Override
                public void onADPresent() {
                    listener.onADPresent();

                }

                @Override
                public void onADClicked() {
                    listener.onADClicked();
                }

                @Override
                public void onADTick(long millisUntilFinished) {
                    listener.onADTick(millisUntilFinished);
                }

                @Override
                public void onADExposure() {
                    listener.onADExposure();
                }

                @Override
                public void onADLoaded(long expireTimestamp) {
                    // The load is recorded by setting the static adShown flag on
                    // AdvertisementActivity, not through the listener.
                    AdvertisementActivity.adShown = true;

                }
            }, fetchDelay);
            // Fetching and showing happen in one call, so the ad appears in adContainer without
            // any further call from the caller.
            splashAD.fetchAndShowIn(adContainer);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null shower, as loadInterstitialAD returns when setup throws, is ignored.
     */
    public void destroyInterstitialAD(InterstitialADShower interstitialADShower) {
        if (interstitialADShower != null) {
            interstitialADShower.destroy();
        }

    }



    /**
     * Follows loadInterstitialAD: the shower is created first, given the wrapped reward video ad
     * before loadAD, and returned at once, or null if setup throws. Unlike the interstitial path,
     * an ad that arrives while ads may not be shown is not destroyed; the shower and listener are
     * simply not told that it loaded.
     */
    public RewardedADShower loadRewardedAD(Context context, ExternalADManager.PositionRewarded positionRewarded, RewardedADListener listener) {
        try {
            RewardedADShower rewardedADShower = new RewardedADShower(context);
            RewardVideoAD rewardVideoAD = new RewardVideoAD(context, getPositionId(positionRewarded), new RewardVideoADListener() {
                @Override
                public void onADLoad() {
                    if(ExternalADManager.getInstance().canShowAd()){
                        rewardedADShower.onADLoad();
                        if (listener != null) {
                            listener.onADLoad();
                        }
                    }
                }

                @Override
                public void onVideoCached() {
                    //视频素材下载完成
                    if (listener != null) {
                        listener.onVideoCached();
                    }
                }

                @Override
                public void onADShow() {
                    rewardedADShower.onADShow();
                    if (listener != null) {
                        listener.onADShow();
                    }
                }

                @Override
                public void onADExpose() {
                    //广告曝光
                }

                // The SDK's reward map is dropped; the listener only learns that a reward was
                // granted.
                @Override
                public void onReward(Map<String, Object> map) {
                    //激励奖励回调
                    if (listener != null) {
                        listener.onReward();
                    }
                }

                @Override
                public void onADClick() {
                    //点击回调
                    rewardedADShower.onADClick();
                    if (listener != null) {
                        listener.onADClick();
                    }
                }

                @Override
                public void onVideoComplete() {
                }

                @Override
                public void onADClose() {
                    rewardedADShower.onADClose();
                    if (listener != null) {
                        listener.onADClose();
                    }
                }

                @Override
                public void onError(AdError adError) {
                    //广告加载出错回调
                    if (listener != null && adError != null) {
                        listener.onError(adError.getErrorCode(), adError.getErrorMsg());

                    }

                    if(adError!=null){
                        GAManager.sendTencentRewardAdvErrorEventData(adError.getErrorCode(), adError.getErrorMsg());
                    }

                }
            });
            rewardedADShower.setRewardedAD(new TencentRewardedAD(rewardVideoAD));
            rewardVideoAD.loadAD();
            return rewardedADShower;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void destroyRewardedAD(RewardedADShower rewardedADShower) {
    }

    /**
     * AdProvider, as ExternalADManager calls it: the same SDK loaders, the controller and the
     * caller's listener told what the rewarded ad reports.
     */
    @Override
    public AdController loadRewardedAd(Context context, ExternalADManager.PositionRewarded position, AdStateListener adStateListener) {
        // The controller exists before loading so the adapter listener can update it, and setAd
        // receives the shower, which is null if setup threw. On load and on show the controller is
        // updated before adStateListener, so its state is current when the caller reacts.
        AdController controller = new AdController(context);
        controller.setAd(loadRewardedAD(context, position, new RewardedADListener() {
            @Override
            public void onReward() {
            }

            @Override
            public void onADClose() {
                if (adStateListener != null) adStateListener.onADClose();
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADLoad() {
                controller.onADLoad();
                if (adStateListener != null) adStateListener.onADLoad();
            }

            @Override
            public void onVideoCached() {
                if (adStateListener != null) adStateListener.onVideoCached();
            }

            @Override
            public void onADShow() {
                controller.onADShow();
                if (adStateListener != null) adStateListener.onADShow();
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onADClick() {
                if (adStateListener != null) adStateListener.onADClick();
            }

            @Override
            public void onError(int code, String msg) {
                if (adStateListener != null) adStateListener.onAdError(code, msg);
            }
        }));
        return controller;
    }

    /**
     * The banner is placed in bannerContainer itself; there is no displayer to hand back.
     */
    @Override
    public AdDisplayer loadBanner(Activity activity, ViewGroup bannerContainer, TextView internalDownloadText, String positionId, int positionTypeId, SplashAdCallback callback) {
        // Always requests the common banner position with no listener, so success or failure shows
        // only as a banner appearing in bannerContainer.
        loadBannerAD(activity, ExternalADManager.PositionBanner.Common, null, bannerContainer);
        return null;
    }

    @Override
    public void destroyBanner(AdDisplayer displayer) {
        displayer.destroy();
    }

    /**
     * Destroys the native SDK view and then empties the container, whereas releaseNativeAd below
     * only destroys the view and leaves it attached.
     */
    @Override
    public void closeNativeAd(ViewGroup viewGroup) {
        destroyNativeAD(viewGroup);
        viewGroup.removeAllViews();
    }

    @Override
    public void releaseNativeAd(ViewGroup viewGroup) {
        destroyNativeAD(viewGroup);
    }

    @Override
    public void showNativeAd(Activity activity, ExternalADManager.PositionNative position, AdEventListener listener, ViewGroup viewGroup) {
        // A null listener is passed down as null, so loadNativeAD's own null checks skip every
        // callback; otherwise each embedded-ad event maps one to one onto the AdEventListener, and
        // a load failure becomes onErrorCode.
        loadNativeAD(activity, position, listener == null ? null : new EmbeddedADListener() {
            @Override
            public void onADLoaded(ADView view) {
                listener.onLoaded(view);
            }

            @Override
            public void onADLoadFailed(int errorCode) {
                listener.onErrorCode(errorCode);
            }

            @Override
            public void onADOpened() {
                listener.onADOpened();
            }

            @Override
            public void onADClicked() {
                listener.onADClicked();
            }

            @Override
            public void onADClosed() {
                listener.onADClosed();
            }
        }, viewGroup);
    }

    /**
     * Every banner position maps to the same ID string, since the switch has only a default
     * branch.
     */
    private String getPositionId(ExternalADManager.PositionBanner positionBanner) {
        switch (positionBanner) {
            default:
                return "YOUR_BANNER_POS_ID";
        }
    }

    /**
     * As with banners, every native position returns one ID string.
     */
    private String getPositionId(ExternalADManager.PositionNative positionNative) {
        switch (positionNative) {
            default:
                return "YOUR_NATIVE_POS_ID";
        }
    }

    /**
     * Home gets its own interstitial ID; every other position falls back to the default string
     * that the rewarded mapping below also returns.
     */
    private String getPositionId(ExternalADManager.PositionInterstitial positionInterstitial) {
        switch (positionInterstitial) {
            case Home:
                return "YOUR_HOME_INTERSTITIAL_POS_ID";
            default:
                return "YOUR_DEFAULT_POS_ID";
        }
    }

    /**
     * Common gets the rewarded ID; any other position returns the same default string as the
     * interstitial mapping.
     */
    private String getPositionId(ExternalADManager.PositionRewarded positionRewarded) {
        switch (positionRewarded) {
            case Common:
                return "YOUR_REWARDED_POS_ID";
            default:
                return "YOUR_DEFAULT_POS_ID";
        }
    }
}
