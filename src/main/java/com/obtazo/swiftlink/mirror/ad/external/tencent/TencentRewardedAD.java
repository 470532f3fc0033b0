/*
 * Adapts the SDK's reward video object to the RewardedAD interface that RewardedADShower holds.
 * load, the no-argument show and the query methods forward to the wrapped ad, so hasShown, the
 * expiry time, eCPM and its level come straight from the SDK, and getExts returns the SDK's
 * extra-info map. Load and show results arrive through the listener the handler attached when it
 * built the ad.
 */
package com.obtazo.swiftlink.mirror.ad.external.tencent;

import android.app.Activity;

import com.obtazo.swiftlink.mirror.ad.external.RewardedAD;
import com.obtazo.swiftlink.mirror.ad.external.RewardedADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;

import java.util.Map;

class TencentRewardedAD implements RewardedAD {
    private RewardVideoAD mRewardVideoAD;
    TencentRewardedAD(RewardVideoAD rewardVideoAD) {
        mRewardVideoAD = rewardVideoAD;
    }

    @Override
    public void load() {
        mRewardVideoAD.loadAD();
    }

    @Override
    public void show(Activity activity, RewardedADListener rewardedADListener) {

    }

    @Override
    public void show() {
        mRewardVideoAD.showAD();
    }

    @Override
    public boolean hasShown() {
        return mRewardVideoAD.hasShown();
    }

    @Override
    public long getExpireTimestamp() {
        return mRewardVideoAD.getExpireTimestamp();
    }

    @Override
    public int getECPM() {
        return mRewardVideoAD.getECPM();
    }

    @Override
    public String getECPMLevel() {
        return mRewardVideoAD.getECPMLevel();
    }

    @Override
    public Map<String, Object> getExts() {
        return mRewardVideoAD.getExtraInfo();
    }
}
