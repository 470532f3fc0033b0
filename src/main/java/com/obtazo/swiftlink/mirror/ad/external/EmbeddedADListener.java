/*
 * Lifecycle callbacks for native and banner ads, as taken by ADHandler; a successful load delivers
 * the ad as an ADView.
 */
package com.obtazo.swiftlink.mirror.ad.external;

public interface EmbeddedADListener {
    void onADLoaded(ADView view);
    void onADLoadFailed(int errorCode);
    void onADOpened();
    void onADClicked();
    void onADClosed();

}
