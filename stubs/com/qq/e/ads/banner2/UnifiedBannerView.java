/*
 * Stand-in for the Tencent GDT ad SDK (not served): the members the ad handler calls. It fills no ad:
 * every request is answered with onNoAD / onError, so the app's no-ad paths run.
 */
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
    private final UnifiedBannerADListener listener;
    private boolean destroyed;

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        this.listener = listener;
    }

    public void loadAD() {
        if (!destroyed) {
            listener.onNoAD(AdError.noFill());
        }
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
