/*
 * Wraps one rewarded ad; RewardedADShower forwards show, load and its eCPM, expiry and extras
 * queries to it.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;

import java.util.Map;

public interface RewardedAD {
    void show();
    void load();
    void show(Activity activity, RewardedADListener listener);
    boolean hasShown();
    long getExpireTimestamp();
    int getECPM();
    String getECPMLevel();
    Map<String, Object> getExts();
}
