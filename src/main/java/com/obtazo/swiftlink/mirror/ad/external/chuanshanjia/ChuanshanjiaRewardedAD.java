/*
 * Wraps a loaded reward video for playback. ChuanshanjiaADHandler fills in the ad, listener and
 * activity after a successful load, and show() binds the callbacks and plays the video. Metadata
 * queries return fixed values: -1 for eCPM and expiry, an empty level, null extras and false for
 * hasShown.
 */
package com.obtazo.swiftlink.mirror.ad.external.chuanshanjia;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.obtazo.swiftlink.mirror.ad.external.RewardedAD;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;

import java.util.Map;

public class ChuanshanjiaRewardedAD implements RewardedAD {
    Activity activity;
    TTRewardVideoAd ad;
    RewardedADListener listener;

    public void setActivity(Activity activity){
        this.activity = activity;
    }

    public void setAd(TTRewardVideoAd ad){
        this.ad = ad;
    }

    public void setListener(RewardedADListener listener){
        this.listener = listener;
    }

    @Override
    public int getECPM() {
        return -1;
    }

    @Override
    public String getECPMLevel() {
        return "";
    }

    @Override
    public Map<String, Object> getExts() {
        return null;
    }

    @Override
    public boolean hasShown() {
        return false;
    }

    @Override
    public void load() {

    }

    @Override
    public long getExpireTimestamp() {
        return -1;
    }

    /**
     * Must follow setAd and setActivity. The interaction listener is installed before
     * showRewardVideoAd, so the show, close and completion events reach the stored listener.
     */
    @Override
    public void show() {
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

            @Override
            public void onAdShow() {
                if(listener != null){
                    listener.onADShow();
                }
            }

            @Override
            public void onAdVideoBarClick() {

            }

            @Override
            public void onAdClose() {
                // Close is forwarded whether or not the video finished, so a listener gets either
                // onReward followed by onADClose, or onADClose alone.
                if(listener != null){
                    listener.onADClose();
                }
            }

            @Override
            public void onVideoComplete() {
                // Reward is reported only when the video plays to the end; close is reported when
                // the ad closes. Closing early or skipping produces no reward.
                if(listener != null){
                    listener.onReward();
                }
            }

            @Override
            public void onVideoError() {

            }

            @Override
            public void onRewardVerify(boolean verified, int amount, String name, int code, String message) {

            }

            @Override
            public void onSkippedVideo() {

            }

        });
        // Plays in the stored activity under the SDK's custom-scene constant, with a fixed scene
        // label.
        ad.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
    }

    @Override
    public void show(Activity activity, RewardedADListener listener) {

    }
}
