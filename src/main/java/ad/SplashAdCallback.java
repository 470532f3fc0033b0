/*
 * Splash ad events: present, click, tick with remaining milliseconds, exposure, dismissal and
 * error with reason.
 */
package ad;

public interface SplashAdCallback {
    void onADPresent();
    void onADClicked();
    void onADTick(long millisUnitFinished);
    void onADExposure();
    void onADDismissed();
    void onAdError(int code, String reason);
}
