/*
 * Stand-in for the Tencent GDT ad SDK (not served): the members the ad handler calls. It fills no ad:
 * every request is answered with onNoAD / onError, so the app's no-ad paths run.
 */
package com.qq.e.ads.rewardvideo;

import android.content.Context;

import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAD {
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        listener.onError(AdError.noFill());
    }

    /** Nothing was loaded, so nothing plays. */
    public void showAD() {
    }

    public boolean hasShown() {
        return false;
    }

    public int getVideoDuration() {
        return 0;
    }

    /** Nothing was loaded, so there is no expiry time. */
    public long getExpireTimestamp() {
        return 0;
    }

    public int getECPM() {
        return -1;
    }

    public String getECPMLevel() {
        return "";
    }

    public Map<String, Object> getExtraInfo() {
        return new HashMap<>();
    }
}
