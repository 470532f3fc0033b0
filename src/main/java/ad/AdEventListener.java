package ad;

/**
 * Callbacks for one ad's lifecycle; onLoaded hands over the view to display.
 */
public interface AdEventListener {
    void onErrorCode(int code);
    void onLoaded(NativeAdView adView);
    void onADClicked();
    void onADClosed();
    void onADOpened();
}
