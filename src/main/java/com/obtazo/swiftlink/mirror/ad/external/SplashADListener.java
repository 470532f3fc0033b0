/*
 * Callbacks for a splash ad, passed to ADHandler.loadSplashAD together with the skip view and the
 * fetch delay.
 */
package com.obtazo.swiftlink.mirror.ad.external;

public interface SplashADListener {
    void onADPresent();
    void onADDismissed();
    void onNoAD(int errorCode, String errorMsg);
    void onADClicked();
    void onADExposure();

    void onADTick(long time);
}
