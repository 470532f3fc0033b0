/*
 * Wraps a Google Mobile Ads RewardedAd, handed in ready-made, behind the app's RewardedAD
 * interface so callers can show it and get its events through a RewardedADListener. Showing passes
 * the activity to the SDK and relays each SDK callback (opened, closed, reward earned, failed to
 * show) to the matching listener method. The expiry, eCPM and extras queries return fixed values
 * rather than data from the ad.
 */
package com.obtazo.swiftlink.mirror.ad.external.google;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.obtazo.swiftlink.mirror.ad.external.RewardedAD;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;

import java.util.Map;

class GoogleRewardVideoAD implements RewardedAD {
    private RewardedAd mRewardedAd;
    private AdRequest mAdRequest;

    /**
     * The constructor only stores the two objects and starts no SDK work of its own.
     */
    GoogleRewardVideoAD(RewardedAd rewardedAd, AdRequest request) {
        this.mRewardedAd = rewardedAd;
        this.mAdRequest = request;
    }

    @Override
    public boolean hasShown() {
        return false;
    }

    @Override
    public long getExpireTimestamp() {
        return -1;
    }

    @Override
    public void load() {

    }

    @Override
    public void show() {

    }

    @Override
    public void show(Activity activity, RewardedADListener listener) {
        // Each call builds a fresh callback that captures this listener, and every relay checks it
        // for null, so a null listener just drops the events.
        mRewardedAd.show(activity, new RewardedAdCallback() {

            @Override
            public void onRewardedAdOpened() {
                if (null != listener) {
                    listener.onADShow();
                }
            }

            @Override
            public void onRewardedAdClosed() {
                if (null != listener) {
                    listener.onADClose();
                }
            }

            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                if (null != listener) {
                    listener.onReward();
                }
            }

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                if (null != listener) {
                    // The SDK's error code and message are passed on unchanged, so listener codes
                    // follow the Google SDK's numbering.
                    listener.onError(adError.getCode(), adError.getMessage());
                }
            }
        });
    }

    @Override
    public Map<String, Object> getExts() {
        return null;
    }

    @Override
    public String getECPMLevel() {
        return "";
    }

    @Override
    public int getECPM() {
        return -1;
    }
}
