/*
 * Interstitial lifecycle callbacks; InterstitialADShower implements them to track its loaded and
 * clicked state.
 */
package com.obtazo.swiftlink.mirror.ad.external;

public interface InterstitialADListener {
    void onADLoaded();
    void onADLoadFailed(int errorCode);
    void onADOpened();
    void onADClicked();
    void onADClosed();

}
