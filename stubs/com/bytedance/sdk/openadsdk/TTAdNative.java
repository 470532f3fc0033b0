/* Stand-in for the Pangle ad SDK (see TTAdSdk): the loaders and their listeners. */
package com.bytedance.sdk.openadsdk;

import java.util.List;

/**
 * Declares five ad loaders, each reporting through its own listener; in this stub, TTAdSdk's
 * loaders always end in onError.
 */
public interface TTAdNative {
    void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener);

    void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener);

    void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener);

    void loadSplashAd(AdSlot slot, SplashAdListener listener, int timeoutMs);

    void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener);

    interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached();

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }
}
