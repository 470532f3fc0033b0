/*
 * Callbacks from an ad view: error code, loaded view, click, close and open.
 */
package ad;

import com.obtazo.swiftlink.mirror.ad.external.ADView;

public interface AdEventListener {
    void onErrorCode(int code);
    void onLoaded(ADView adView);
    void onADClicked();
    void onADClosed();
    void onADOpened();
}
