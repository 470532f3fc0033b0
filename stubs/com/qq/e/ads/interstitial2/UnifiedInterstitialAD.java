/*
 * Stand-in for the Tencent GDT ad SDK (not served): the members the ad handler calls. It fills no ad:
 * every request is answered with onNoAD / onError, so the app's no-ad paths run.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private VideoOption videoOption;
    private int maxVideoDuration;
    private boolean destroyed;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void loadAD() {
        if (!destroyed) {
            listener.onNoAD(AdError.noFill());
        }
    }

    /** Nothing was received, so there is nothing to show or close. */
    public void show() {
    }

    public void close() {
    }

    public void destroy() {
        destroyed = true;
    }
}
