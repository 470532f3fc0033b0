/*
 * Single process-wide layer between screens and the ad provider that AdProviderFactory builds.
 * init creates and initializes the provider once and ties the needShowAd flag to the payment
 * state. Most load and show calls then check canShowAd and a non-null provider before delegating,
 * and record the returned banner, rewarded controller or native container in a set. When an
 * ad-removal purchase arrives, the observer flips the flag and releaseAll tears down the tracked
 * native containers and banners. Ad load and show calls return null or do nothing until init has
 * set the provider.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.obtazo.swiftlink.mirror.pay.PaymentManager;

import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.activity.ShopActivity;
import com.obtazo.swiftlink.mirror.util.ToastUtil;

import ad.AdController;
import ad.AdDisplayer;
import ad.AdEventListener;
import ad.AdProviderFactory;
import ad.AdStateListener;
import ad.SplashAdCallback;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class ExternalADManager {

    /**
     * Position enums pass through to the provider to pick a placement; the manager itself never
     * branches on their values.
     */
    public enum PositionInterstitial {
        Common, Home
    }

    public enum PositionRewarded {
        Common,
        Home
    }

    public enum PositionBanner {
        Common,
    }

    public enum PositionNative {
        Common
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ExternalADManager instance = null;
    /**
     * pendingGroups, nativeGroups and bannerAds are what releaseAll tears down; an entry leaves
     * its set through releaseNativeGroup, closeNativeGroup or destroyBanner respectively.
     */
    private HashSet<ViewGroup> pendingGroups = new HashSet<>();
    private HashSet<ViewGroup> nativeGroups = new HashSet<>();
    private HashSet<AdDisplayer> bannerAds = new HashSet<>();
    private HashSet<AdController> rewardedAds = new HashSet<>();
    private AdProvider adProvider;
    private Context context;

    /**
     * Holds whether ads may be shown; it has no value until init runs, and canShowAd reads that as
     * false.
     */
    private MutableLiveData<Boolean> needShowAd = new MutableLiveData<>();
    /**
     * Kept so that a new tip dialog can dismiss one still on screen.
     */
    private AlertDialog buyTipDialog = null;
    private Logger logger = Logger.getLogger("ExternalADManager");

    public boolean shouldSkipAd() {
        return false;
    }

    /**
     * The per-position and banner checks return true for every input, so gating rests on canShowAd
     * and on the provider being set.
     */
    private boolean isNativeAllowed(PositionNative positionNative) {
        return true;
    }

    private boolean isRewardedAllowed(PositionRewarded positionRewarded) {
        return true;
    }

    private boolean isBannerAllowed() {
        return true;
    }

    /**
     * Iterates over copies because releaseNativeGroup, closeNativeGroup and destroyBanner remove
     * entries from the very sets being walked; looping over the originals would throw
     * ConcurrentModificationException. Pending containers are released, while shown ones are
     * closed.
     */
    private void releaseAll() {
        if (!pendingGroups.isEmpty()) {
            HashSet<ViewGroup> tmp = new HashSet<>(pendingGroups);
            for (ViewGroup viewGroup : tmp) {
                releaseNativeGroup(viewGroup);
            }
            tmp.clear();
        }
        if (!nativeGroups.isEmpty()) {
            HashSet<ViewGroup> tmp = new HashSet<>(nativeGroups);
            for (ViewGroup viewGroup : tmp) {
                closeNativeGroup(viewGroup);
            }
            tmp.clear();
        }
        if (!bannerAds.isEmpty()) {
            HashSet<AdDisplayer> tmp = new HashSet<>(bannerAds);
            for (AdDisplayer displayer : tmp) {
                destroyBanner(displayer);
            }
            tmp.clear();
        }
    }

    private ExternalADManager() {
    }

    public static ExternalADManager getInstance() {
        if (instance == null) {
            synchronized (ExternalADManager.class) {
                if (instance == null) {
                    instance = new ExternalADManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when ads are off or the provider is missing; otherwise the controller is
     * tracked in rewardedAds and the caller's listener gets the provider's callbacks.
     */
    public AdController loadRewarded(Activity activity, PositionRewarded position, AdStateListener listener) {
        if (isRewardedAllowed(position) && adProvider != null && canShowAd()) {
            AdController rewardedAdController = adProvider.loadRewardedAd(activity, position, listener);
            rewardedAds.add(rewardedAdController);
            return rewardedAdController;
        }
        return null;
    }

    private boolean rewardedLoaded = false;

    /**
     * rewardedLoaded is reset first so that it reflects only this request; the anonymous listener
     * sets it on onADLoad and ignores every other callback. Unlike loadRewarded, this path does
     * not consult canShowAd.
     */
    public AdController loadRewardedWithContext(Context context, PositionRewarded position) {
        rewardedLoaded = false;
        if (isRewardedAllowed(position)) {
            if (adProvider != null) {
                AdController rewardedAdController = adProvider.loadRewardedAd(context, position, new AdStateListener() {
                    @Override
                    public void onADLoad() {
                        rewardedLoaded = true;
                    }

                    @Override
                    public void onAdTimeout() {

                    }

                    @Override
                    public void onAdError(int code, String msg) {

                    }

                    @Override
                    public void onADShow() {

                    }

                    @Override
                    public void onADClick() {

                    }

                    @Override
                    public void onADClose() {

                    }

                    @Override
                    public void onVideoCached() {

                    }
                });
                rewardedAds.add(rewardedAdController);
                return rewardedAdController;
            }
        }
        return null;
    }

    public void init(Context context) {
        // Only the first call, made while no provider exists, does anything, so later calls keep
        // the first context and never register a second observer.
        if (adProvider == null) {
            this.context = context;
            adProvider = AdProviderFactory.create();

            adProvider.init(context);
            logger.info("mNeedShowAD: " + needShowAd.getValue());
            // Seeds the flag from the stored purchase state; MutableLiveData.setValue must run on
            // the main thread, so init must run there too.
            needShowAd.setValue(!PaymentManager.getInstance().HasPurchasedAdRemove());
            logger.info("update again mNeedShowAD " + needShowAd.getValue());
            // observeForever binds the observer to no lifecycle, so it stays registered for as
            // long as the singleton lives.
            PaymentManager.getInstance().hasBoughtADRemove().observeForever(new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean adRemove) {
                    logger.info("Observer AdRemove " + adRemove.booleanValue());
                    // Acts only when the flag and the purchase state agree, which means the flag
                    // is stale. For example, flag true with adRemove true sets the flag to false
                    // and tears down ads, while a repeat emission of true then changes nothing.
                    if (needShowAd.getValue() == adRemove) {
                        needShowAd.setValue(!adRemove);
                        if (adRemove) {
                            // ads were removed by purchase: drop everything currently shown
                            releaseAll();
                            ToastUtil.getInstance().showShortResource(R.string.iap_remove_ads_success_message);
                        }
                    }
                }
            });
        }
    }

    public void releaseNativeGroup(ViewGroup group) {
        if (adProvider != null) {
            adProvider.releaseNativeAd(group);
            // The container leaves the set only when a provider exists; with no provider the call
            // does nothing.
            pendingGroups.remove(group);
        }
    }

    public void closeNativeGroup(ViewGroup group) {
        if (adProvider != null) {
            adProvider.closeNativeAd(group);
            nativeGroups.remove(group);
        }
    }

    public void showNative(Activity activity, PositionNative position, AdEventListener listener, ViewGroup group) {
        // The container is tracked only after the provider is asked to show it, so
        // closeNativeGroup or releaseAll can close it later.
        if (canShowAd() && isNativeAllowed(position)) {
            if (adProvider != null) {
                adProvider.showNativeAd(activity, position, listener, group);
                nativeGroups.add(group);
            }
        }
    }

    public AdDisplayer loadBanner(Activity activity, ViewGroup viewGroup,
                                  TextView internalDownloadText,
                                  String positionId,
                                  int positionTypeId, SplashAdCallback callback) {
        // Null comes back when ads are off or the provider is missing; a loaded displayer goes
        // into bannerAds so that an ad-removal purchase can destroy it.
        if (canShowAd() && isBannerAllowed()) {
            if (adProvider != null) {
                AdDisplayer ad = adProvider.loadBanner(activity, viewGroup,
                        internalDownloadText, positionId, positionTypeId, callback);
                bannerAds.add(ad);
                return ad;
            }
        }
        return null;
    }

    public void destroyBanner(AdDisplayer displayer) {
        // A null displayer is ignored, so callers can pass the possibly null result of loadBanner
        // straight back.
        if (displayer != null) {
            if (adProvider != null) {
                adProvider.destroyBanner(displayer);
                bannerAds.remove(displayer);
            }
        }
    }

    /**
     * Old names, still called: the provider's own SDK loaders (ADHandler). An interstitial is
     * loaded whatever canShowAd says; a rewarded ad only while ads are shown.
     */
    public InterstitialADShower loadInterstitialADAlways(Activity activity, PositionInterstitial position, InterstitialADListener listener) {
        // Returns null whenever the provider is not an ADHandler, including before init.
        if (adProvider instanceof ADHandler) {
            return ((ADHandler) adProvider).loadInterstitialAD(activity, position, listener);
        }
        return null;
    }

    public void destroyInterstitialAD(InterstitialADShower shower) {
        if (adProvider instanceof ADHandler) {
            ((ADHandler) adProvider).destroyInterstitialAD(shower);
        }
    }

    public RewardedADShower loadRewardedAD(Context context, PositionRewarded position) {
        // canShowAd is checked after the ADHandler test, and the provider receives a null
        // listener.
        if (isRewardedAllowed(position) && adProvider instanceof ADHandler && canShowAd()) {
            return ((ADHandler) adProvider).loadRewardedAD(context, position, null);
        }
        return null;
    }

    /**
     * Returns the needShowAd value. Before init the value is null, so unboxing throws a
     * NullPointerException that the catch turns into false, and no ads show until the payment
     * state is known.
     */
    public boolean canShowAd() {
        if (needShowAd == null) {
            return true;
        }
        try {
            return needShowAd.getValue();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing unless payment is supported; any exception from the payment check or the dialog
     * is logged and swallowed.
     */
    public void showBuyAdRemoveTip(Activity activity) {
        try {
            if (PaymentManager.getInstance().isSupportPayment()) {
                // Dismissing an existing dialog first keeps at most one tip on screen.
                if (buyTipDialog != null && buyTipDialog.isShowing()) {
                    buyTipDialog.dismiss();
                }
                buyTipDialog = null;

                buyTipDialog = new AlertDialog.Builder(activity)
                        .setMessage(R.string.buy_remove_ad_tip)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button opens the shop screen from the passed
                                // activity, then closes the dialog.
                                activity.startActivity(new Intent(activity, ShopActivity.class));
                                dialog.dismiss();
                            }
                        }).setCancelable(true).show();

            }


        } catch (Exception e) {
            Log.e("showBuyADRemoveTip :", e.toString());
        }
    }
}
