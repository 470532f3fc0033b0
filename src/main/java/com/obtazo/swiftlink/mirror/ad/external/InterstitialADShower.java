/*
 * Tracks the state of one interstitial ad and adds an optional auto-close countdown shown as
 * toasts. setInterstitialAD must be called before show, close or destroy, because each of them
 * calls into the wrapped ad. The ad's events then reach this object through its
 * InterstitialADListener methods. onADLoaded marks the ad loaded, and show forwards to the ad only
 * while it is loaded. onADOpened clears that flag and starts the countdown, and onADClosed stops
 * the countdown and destroys the ad. The constructor creates a Handler on the calling thread, so
 * that thread needs a Looper.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

public class InterstitialADShower implements InterstitialADListener {
    public static InterstitialADShower shower;

    private Context mContext;
    private InterstitialAD mInterstitialAD;
    private boolean mIsDestroyed = false;
    private boolean mIsLoaded = false;
    private boolean mIsClicked = false;
    private String mToast;
    private Handler mHandler;
    private Toast mCountDownToast;
    private int mSecondToClose = 0;
    private boolean mAutoLoadNext = true;

    public InterstitialADShower(Context pContext) {
        this.mContext = pContext;
        mHandler = new Handler();
    }

    public void setInterstitialAD(InterstitialAD pInterstitialAD) {
        mInterstitialAD = pInterstitialAD;
    }

    // Counts down once per second, showing the countdown toast, then closes the ad.
    private Runnable mCloseADRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSecondToClose > 0) {
                // The toast appears only when the text contains the [second] placeholder. For
                // example, with 3 seconds and "Closing in [second]s", runs at 0, 1 and 2 seconds
                // show 3, 2 and 1, and the run at 3 seconds closes the ad.
                if (mToast != null && mToast.contains("[second]")) {
                    String toast = mToast.replace("[second]", String.valueOf(mSecondToClose));
                    if (mCountDownToast != null) {
                        // Cancels the previous toast so the numbers replace one another instead of
                        // queueing.
                        mCountDownToast.cancel();
                    }
                    mCountDownToast = Toast.makeText(mContext, toast, Toast.LENGTH_SHORT);
                    mCountDownToast.setGravity(Gravity.CENTER, 0, 0);
                    mCountDownToast.show();
                }
                --mSecondToClose;
                mHandler.postDelayed(this, 1000);
            } else {
                mInterstitialAD.close();
            }
        }
    };

    public boolean isClicked() {
        return mIsClicked;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void show(Activity activity) {
        show(activity, 0, null);
    }

    /**
     * A pSecondToClose of 0 or less means no countdown, because onADOpened posts the runnable only
     * when the value is positive. Nothing happens when no ad is loaded.
     */
    public void show(Activity activity, int pSecondToClose, String pToast) {
        if (mIsLoaded) {
            mSecondToClose = pSecondToClose;
            mToast = pToast;
            mInterstitialAD.show(activity);
        }
    }

    public void setAutoLoadNext(boolean pAutoLoadNext) {
        this.mAutoLoadNext = pAutoLoadNext;
    }

    public void close() {
        mInterstitialAD.close();
    }

    public void destroy() {
        mIsLoaded = false;
        mIsDestroyed = true;
        mInterstitialAD.destroy();
    }

    @Override
    public void onADLoaded() {
        // A load that finishes after destroy must not mark the shower as loaded again.
        if (!mIsDestroyed) {
            mIsLoaded = true;
        }
    }

    @Override
    public void onADOpened() {
        // A loaded ad is shown once; after this, show does nothing until the next onADLoaded.
        mIsLoaded = false;
        mIsClicked = false;

        if (mSecondToClose > 0) {
            mHandler.post(mCloseADRunnable);
        }
    }

    @Override
    public void onADClicked() {
        mIsClicked = true;
        // A click closes the ad at once, and isClicked stays true until the next open.
        mInterstitialAD.close();
    }

    @Override
    public void onADClosed() {
        // Removes any pending countdown step, so it cannot call close on an ad that has already
        // closed, and cancels any countdown toast still on screen.
        mHandler.removeCallbacks(mCloseADRunnable);
        if (mCountDownToast != null) {
            mCountDownToast.cancel();
            mCountDownToast = null;
        }

        mInterstitialAD.destroy();
    }

    @Override
    public void onADLoadFailed(int pErrorCode) {

    }
}
