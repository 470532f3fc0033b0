/*
 * Puts an ad backend behind one contract. It is set up once through init, then loads rewarded and
 * banner ads that return controller or displayer handles, and shows, closes or releases native
 * ads, which are identified by the ViewGroup that hosts them.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import ad.AdController;
import ad.AdDisplayer;
import ad.AdEventListener;
import ad.AdStateListener;
import ad.SplashAdCallback;

public interface AdProvider {

    void init(Context context);

    AdController loadRewardedAd(Context context, ExternalADManager.PositionRewarded position,
                                AdStateListener adStateListener);

    AdDisplayer loadBanner(Activity activity, ViewGroup bannerContainer,
                           TextView internalDownloadText, String positionId,
                           int positionTypeId, SplashAdCallback callback);

    void destroyBanner(AdDisplayer displayer);

    /**
     * Native ads are addressed by their host container rather than by a returned handle.
     */
    void closeNativeAd(ViewGroup viewGroup);

    void releaseNativeAd(ViewGroup viewGroup);

    void showNativeAd(Activity activity, ExternalADManager.PositionNative position,
                      AdEventListener listener, ViewGroup viewGroup);
}
