/*
 * Wraps one interstitial ad; InterstitialADShower calls its show(Activity), close and destroy
 * methods.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;

public interface InterstitialAD {
    void show();
    void load();
    void load(Activity activity, ExternalADManager.PositionInterstitial adPos);
    void show(Activity activity);
    void close();
    void destroy();
}
