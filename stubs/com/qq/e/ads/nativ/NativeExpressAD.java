/*
 * Stand-in for the Tencent GDT ad SDK (not served): the members the ad handler calls. It fills no ad:
 * every request is answered with onNoAD / onError, so the app's no-ad paths run.
 */
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class NativeExpressAD {
    private final NativeExpressADListener listener;
    private VideoOption videoOption;
    private int minVideoDuration;
    private int maxVideoDuration;

    public interface NativeExpressADListener {
        void onNoAD(AdError adError);
        void onADLoaded(List<NativeExpressADView> list);
        void onRenderFail(NativeExpressADView view);
        void onRenderSuccess(NativeExpressADView view);
        void onADExposure(NativeExpressADView view);
        void onADClicked(NativeExpressADView view);
        void onADClosed(NativeExpressADView view);
        void onADLeftApplication(NativeExpressADView view);
    }

    public NativeExpressAD(Context context, ADSize size, String posId, NativeExpressADListener listener) {
        this.listener = listener;
    }

    public void setVideoOption(VideoOption option) {
        videoOption = option;
    }

    public void setMinVideoDuration(int seconds) {
        minVideoDuration = seconds;
    }

    public void setMaxVideoDuration(int seconds) {
        maxVideoDuration = seconds;
    }

    public void loadAD(int count) {
        listener.onNoAD(AdError.noFill());
    }
}
