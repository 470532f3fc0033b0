/*
 * Stand-in for the Pangle (Chuanshanjia) ad SDK (com.bytedance.sdk.openadsdk, not served; ad
 * services are not rebuilt): the members the Pangle handler calls. It fills no ad: every load ends
 * in the listener's onError with a no-ad code, on the main thread, so the app's no-ad paths run.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    /** The request went through but there was no ad to fill it. */
    static final int NO_AD = 20001;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final TTAdNative NATIVE = new TTAdNative() {
        public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            MAIN.post(() -> listener.onError(NO_AD, "no ad"));
        }

        public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            MAIN.post(() -> listener.onError(NO_AD, "no ad"));
        }

        public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            MAIN.post(() -> listener.onError(NO_AD, "no ad"));
        }

        public void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMs) {
            MAIN.post(() -> listener.onError(NO_AD, "no ad"));
        }

        public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
            MAIN.post(() -> listener.onError(NO_AD, "no ad"));
        }
    };

    private static final TTAdManager MANAGER = new TTAdManager() {
        public TTAdNative createAdNative(Context context) {
            return NATIVE;
        }

        public void requestPermissionIfNecessary(Context context) {
        }
    };

    public static void init(Context context, TTAdConfig config) {
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
