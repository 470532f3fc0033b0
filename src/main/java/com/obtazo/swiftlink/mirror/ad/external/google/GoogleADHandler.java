/*
 * Adapts the Google Mobile Ads SDK to the app's ADHandler interface. Banner, native, interstitial
 * and rewarded loads each build an SDK object for their position's unit id. Each one wires the SDK
 * callbacks to the caller's listener and to a shower or view wrapper where there is one, and sends
 * load errors to UMengManager. On each of these load-success paths, ExternalADManager.canShowAd()
 * is checked first, and the ad is discarded or withheld when it returns false. Splash loads use
 * the app open ad cycle at the end, where fetchAd and showAdIfAvailable call each other around the
 * cached appOpenAd and its load time.
 */
package com.obtazo.swiftlink.mirror.ad.external.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.AdvertisementActivity;
import com.obtazo.swiftlink.mirror.activity.MainActivity;
import com.obtazo.swiftlink.mirror.ad.external.ADHandler;
import com.obtazo.swiftlink.mirror.ad.external.EmbeddedADListener;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADListener;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADShower;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADShower;
import com.obtazo.swiftlink.mirror.ad.external.SplashADListener;
import com.obtazo.swiftlink.mirror.analytics.UMengManager;

import java.util.Date;
import java.util.Map;

public class GoogleADHandler implements ADHandler {


    @Override
    public void init(Context context) {
        MobileAds.initialize(context);
    }

    @Override
    public void setPersonalizedState(boolean pIsPersonalized, Map<String, String> data) {
        // This handler's requests carry no personalization setting.
    }

    @Override
    public boolean needCheckPermission() {
        // Callers are told that no permission check is needed before loading from this network.
        return false;
    }

    @Override
    public void loadBannerAD(final Activity activity, ExternalADManager.PositionBanner banner, final EmbeddedADListener listener, final ViewGroup container) {
        // A fresh AdView is made for each call, and it only enters the container once it has
        // loaded and ads are allowed.
        final AdView adView = new AdView(activity);
        adView.setAdUnitId(getUnitId(banner));
        // Uses an anchored adaptive size for the full screen width in the current orientation, so
        // the SDK picks the height for the device.
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, AdSize.FULL_WIDTH));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onADClosed();
                }
                // Closing an ad shows the buy-ad-removal tip after the listener has been told.
                ExternalADManager.getInstance().showBuyAdRemoveTip(activity);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (listener != null) {
                    listener.onADLoadFailed(adError.getCode());
                }
                // The error code and message are reported whether or not a listener was given.
                UMengManager.sendGoogleBannerAdvErrorEventData(adError.getCode(), adError.getMessage());
            }

            @Override
            public void onAdOpened() {
                if (listener != null) {
                    listener.onADOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                // If ads are no longer allowed when the load finishes, the view is destroyed and
                // the listener never hears of the load.
                if(ExternalADManager.getInstance().canShowAd()) {
                    if (container != null) {
                        // When this same view already sits in slot 0, a repeated onAdLoaded leaves
                        // it alone. Otherwise the old AdView in slot 0 is destroyed before every
                        // child is removed.
                        if (container.getChildAt(0) != adView) {
                            destroyBannerAD(container);
                            container.removeAllViews();
                            container.addView(adView);
                        }
                    }
                    if(listener != null){
                        listener.onADLoaded(new GoogleBannerADView(adView));
                    }
                }else {
                    adView.destroy();
                }
            }

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onADClicked();
                }
            }
        });
        // The load runs asynchronously, so this method returns before any of the callbacks above
        // run.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroyBannerAD(ViewGroup container) {
        // Only the first child is checked, which matches where the load methods place their view.
        // The container must not be null.
        View view = container.getChildAt(0);
        if(view instanceof AdView){
            ((AdView) view).destroy();
        }
    }

    @Override
    public void loadNativeAD(final Activity activity, ExternalADManager.PositionNative position, final EmbeddedADListener listener, final ViewGroup container) {
        // The empty wrapper is created up front so both callbacks share it: the native callback
        // fills it, and onAdLoaded hands it out and attaches its view.
        final GoogleNativeADView adView = new GoogleNativeADView();
        AdLoader.Builder builder = new AdLoader.Builder(activity, getUnitId(position));
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                if (ExternalADManager.getInstance().canShowAd()) {
                    // Inflated with the container as parent for its layout params but not attached
                    // to it. Attaching happens in onAdLoaded.
                    UnifiedNativeAdView nativeAdView = (UnifiedNativeAdView) activity.getLayoutInflater()
                            .inflate(R.layout.google_native_ad, container, false);
                    adView.setUnifiedNativeAd(unifiedNativeAd, nativeAdView);
                } else {
                    // The ad is released without inflating any view, so the wrapper stays empty.
                    unifiedNativeAd.destroy();
                }
            }
        });
        AdListener adListener = new AdListener() {
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onADClosed();
                }
                ExternalADManager.getInstance().showBuyAdRemoveTip(activity);
            }

            @Override
            public void onAdOpened() {
                if (listener != null) {
                    listener.onADOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                if (ExternalADManager.getInstance().canShowAd()) {
                    if (listener != null) {
                        // The listener gets the wrapper before its view is placed in the
                        // container.
                        listener.onADLoaded(adView);
                    }
                    if (container != null) {
                        // Destroys a previous native view in slot 0 and clears the rest, so the
                        // container holds only this ad.
                        destroyNativeAD(container);
                        container.removeAllViews();
                        // Full width and wrapped height, pinned to the bottom. Containers other
                        // than FrameLayout or LinearLayout get default params.
                        ViewGroup.MarginLayoutParams params = null;
                        if (container instanceof FrameLayout) {
                            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                        } else if (container instanceof LinearLayout) {
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                        }
                        if (params != null) {
                            container.addView(adView.getView(), params);
                        } else {
                            container.addView(adView.getView());
                        }
                    }
                } else {
                    // If the native callback never set a view, destroy does nothing because the
                    // wrapper checks for null.
                    adView.destroy();
                }
            }

            @Override
            public void onAdClicked() {
                if (listener != null) {
                    listener.onADClicked();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                Log.i("loadNativeAD", "onAdFailedToLoad");
                if (listener != null) {
                    listener.onADLoadFailed(adError.getCode());
                }
                UMengManager.sendGoogleNativeAdvErrorEventData(adError.getCode(), adError.getMessage());
            }
        };
        AdLoader adLoader = builder.withAdListener(adListener).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroyNativeAD(ViewGroup container) {
        View view = container.getChildAt(0);
        if(view instanceof UnifiedNativeAdView){
            ((UnifiedNativeAdView) view).destroy();
        }
    }

    @Override
    public InterstitialADShower loadInterstitialAD(final Activity activity, ExternalADManager.PositionInterstitial interstitial, final InterstitialADListener listener) {
        // The shower is returned at once, before the load completes. It tracks the ad's state
        // through the callbacks below, and the caller shows the ad through it later.
        final InterstitialADShower shower = new InterstitialADShower(activity);

        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(getUnitId(interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Each event updates the shower before the caller's listener runs.
                shower.onADClosed();
                if (listener != null) {
                    listener.onADClosed();
                }
                ExternalADManager.getInstance().showBuyAdRemoveTip(activity);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                if (listener != null) {
                    listener.onADLoadFailed(adError.getCode());
                }
                UMengManager.sendGoogleInterstitialAdvErrorEventData(adError.getCode(), adError.getMessage());
            }

            @Override
            public void onAdOpened() {
                shower.onADOpened();
                if (listener != null) {
                    listener.onADOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                if(ExternalADManager.getInstance().canShowAd()) {
                    shower.onADLoaded();
                    if (listener != null) {
                        listener.onADLoaded();
                    }
                }else {
                    // A late load is dropped by destroying the shower when ads are no longer
                    // allowed.
                    shower.destroy();
                }
            }

            @Override
            public void onAdClicked() {
                shower.onADClicked();
                if (listener != null) {
                    listener.onADClicked();
                }
            }
        });
        AdRequest request = new AdRequest.Builder().build();
        // The wrapper keeps the same request, so reloads made through the shower reuse it.
        shower.setInterstitialAD(new GoogleInterstitialAD(interstitialAd, request));
        interstitialAd.loadAd(request);
        return shower;
    }

    // The splash position is served by an app open ad instead of a shower.
    @Override
    public InterstitialADShower loadSplashAD(Activity activity, ViewGroup adContainer, TextView skip, String appId, int fetchDelay, SplashADListener listener) {
        // Shows an app open ad that is already cached, or loads one that shows itself once it
        // arrives.
        fetchAd(activity);
        return null;
    }

    @Override
    public void destroyInterstitialAD(InterstitialADShower ad) {
        if (ad != null) {
            ad.destroy();
        }
    }

    @Override
    public RewardedADShower loadRewardedAD(Context context, ExternalADManager.PositionRewarded rewarded, final RewardedADListener listener) {
        final RewardedADShower shower = new RewardedADShower(context);
        // Unlike the other formats, the rewarded ad is built from a plain Context.
        RewardedAd rewardedAd = new RewardedAd(context, getUnitId(rewarded));
        AdRequest request = new AdRequest.Builder().build();
        shower.setRewardedAD(new GoogleRewardVideoAD(rewardedAd, request));
        rewardedAd.loadAd(request, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // When ads are disallowed, neither the shower nor the listener is told of the
                // load.
                if (ExternalADManager.getInstance().canShowAd()) {
                    shower.onADLoad();
                    if (listener != null) {
                        listener.onADLoad();
                    }
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError adError) {
                if (listener != null) {
                    // Failure passes both the code and the message to the listener.
                    listener.onError(adError.getCode(), adError.getMessage());
                }
                UMengManager.sendGoogleRewardAdvErrorEventData(adError.getCode(), adError.getMessage());
            }
        });
        return shower;
    }

    @Override
    public void destroyRewardedAD(RewardedADShower ad) {

    }

    private String getUnitId(ExternalADManager.PositionBanner banner) {
        // Every banner position resolves to the same unit id through the shared default branch.
        switch (banner) {
            case Common:
            default:
                return "YOUR_GOOGLE_BANNER_AD_UNIT_ID";
        }
    }

    private String getUnitId(ExternalADManager.PositionNative position) {
        switch (position) {
            case Common:
            default:
                return "YOUR_GOOGLE_NATIVE_AD_UNIT_ID";
        }
    }

    private String getUnitId(ExternalADManager.PositionInterstitial interstitial) {
        // Common, Home and any other interstitial position all return one unit id.
        switch (interstitial) {
            case Common:
            case Home:
            default:
                return "YOUR_GOOGLE_INTERSTITIAL_AD_UNIT_ID";
        }
    }

    private String getUnitId(ExternalADManager.PositionRewarded rewarded) {
        // Common, Home and any other rewarded position all return one unit id.
        switch (rewarded) {
            case Common:
            case Home:
            default:
                return "YOUR_GOOGLE_REWARDED_AD_UNIT_ID";
        }
    }

    /**
     * Unit id used by fetchAd for the app open ad.
     */
    private static final String AD_UNIT_ID = "YOUR_GOOGLE_APP_OPEN_AD_UNIT_ID";

    /**
     * The cached loaded ad, where null means none is ready. It is set in onAppOpenAdLoaded and
     * cleared when the ad is dismissed.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Millisecond timestamp of the last successful app open load, used by the freshness check.
     */
    private long loadTime = 0;
    /**
     * Static, so it is shared by every handler instance, while appOpenAd belongs to one instance.
     */
    private static boolean isShowingAd = false;

  //  顯示廣告
    public void showAdIfAvailable(Activity activity) {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && isAdAvailable()) {

            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                @Override
                public void onAdShowedFullScreenContent() {

                    // Called when fullscreen content is shown.
                    isShowingAd = true;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad before fetchAd makes isAdAvailable false, so fetchAd loads a
                    // new ad instead of showing this one again.
                    appOpenAd = null;
                    isShowingAd = false;
                    AdvertisementActivity.isShowOpenAd = false;
                    fetchAd(activity);
                    // After the ad is dismissed, the flow continues to MainActivity.
                    activity.startActivity(new Intent(activity, MainActivity.class));

                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }
            };
            // Even when an ad is ready, it is only shown while AdvertisementActivity allows it.
            // Otherwise it stays cached for a later call.
            if(AdvertisementActivity.isShowOpenAd) {
                appOpenAd.show(activity, fullScreenContentCallback);
            }

        } else {
            // Reached when an ad is already showing or none is available. Only the second case
            // starts a fetch, so a showing ad does not cause a duplicate load.
            if (!isAdAvailable()) {
                fetchAd(activity);
            }

        }
    }

    //  請求廣告
    public void fetchAd(Activity activity) {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            // The mutual recursion stops here. An available ad goes to showAdIfAvailable, which
            // only calls back into fetchAd when no ad is available.
            showAdIfAvailable(activity);
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        // Records the load time in milliseconds for isAdAvailable.
                        loadTime = (new Date()).getTime();
                        // Shows the ad right away, so a load started from the splash path leads
                        // straight into display.
                        showAdIfAvailable(activity);
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                    }
                };
        AdRequest request = getAdRequest();

        // Requests the portrait orientation of the app open ad.
        AppOpenAd.load(
                activity, AD_UNIT_ID, request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        Date dateNow = new Date();
        // Example with 4 hours: the limit is 14,400,000 ms. An ad loaded 3 hours ago (10,800,000
        // ms) passes, and one loaded 5 hours ago fails.
        long maxTimeMilliseconds = numHours * 3600000L;
        return (dateNow.getTime() - loadTime) < maxTimeMilliseconds;
    }

    public boolean isAdAvailable() {
        // An ad counts as available only while it is cached and less than 4 hours old.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4L);
    }
}
