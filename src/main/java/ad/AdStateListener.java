/*
 * Ad lifecycle callbacks: load, timeout, error, click, close, show and video cached.
 */
package ad;

public interface AdStateListener {


    void onADLoad();

    void onAdTimeout();
    void onAdError(int code, String msg);
    void onADClick();
    void onADClose();
    void onADShow();
    void onVideoCached();
}
