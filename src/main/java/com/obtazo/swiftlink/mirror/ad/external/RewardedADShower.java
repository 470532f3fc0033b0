/*
 * Tracks the loaded and clicked state of one rewarded ad and also serves it as an AdSource.
 * setRewardedAD must be called first, because load, show and every getter call into the wrapped
 * ad. The ad's events arrive here as RewardedADListener calls. onADLoad marks the ad loaded, show
 * forwards only while it is loaded, and onADShow clears the flag. onReward starts loading the next
 * ad when auto-load-next is on. The AdSource methods map onto the methods of this class.
 */
package com.obtazo.swiftlink.mirror.ad.external;

import android.app.Activity;
import android.content.Context;

import ad.AdSource;
import ad.AdStateListener;

import java.util.Map;

/**
 * Also the AdSource of the rewarded AdController that an AdProvider hands out.
 */
public class RewardedADShower implements RewardedADListener, AdSource {
    public static RewardedADShower shower;

    private Context mContext;
    private RewardedAD mRewardedAD;
    private boolean mIsLoaded = false;
    private boolean mIsClicked = false;
    private String mToast;
    private int mSecondToClose = 0;
    private boolean mAutoLoadNext = true;

    public RewardedADShower(Context pContext) {
        this.mContext = pContext;
    }

    public void setRewardedAD(RewardedAD pRewardedAD) {
        mRewardedAD = pRewardedAD;
    }

    public boolean isClicked() {
        return mIsClicked;
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    public void show() {
        show(0, null);
    }

    public void show(int pSecondToClose, String pToast) {
        if (mIsLoaded) {
            mSecondToClose = pSecondToClose;
            mToast = pToast;
            mRewardedAD.show();
        }
    }

    /**
     * Unlike show, this skips the loaded check and passes the caller's listener to the ad; it does
     * nothing if no ad has been set.
     */
    public void showGoogleAds(Activity activity, RewardedADListener listener) {
        if(null != mRewardedAD) {
            mRewardedAD.show(activity, listener);
        }
    }

    public void setAutoLoadNext(boolean pAutoLoadNext) {
        this.mAutoLoadNext = pAutoLoadNext;
    }

    public void load() {
        mRewardedAD.load();
    }

    @Override
    public void onReward() {
        // Auto-load-next is on by default, so a reward at once starts loading the next ad, and
        // that ad's onADLoad sets the loaded flag again.
        if (mAutoLoadNext) {
            mRewardedAD.load();
        }
    }

    @Override
    public void onADClose() {

    }

    @Override
    public void onVideoComplete() {

    }

    @Override
    public void onADLoad() {
        mIsLoaded = true;
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onADShow() {
        // Clearing the flag stops show from displaying the same ad a second time.
        mIsLoaded = false;
        mIsClicked = false;
    }

    @Override
    public void onADExpose() {

    }

    @Override
    public void onADClick() {
        mIsClicked = true;
    }

    public boolean hasShown() {
        return mRewardedAD.hasShown();
    }

    public long getExpireTimestamp() {
        return mRewardedAD.getExpireTimestamp();
    }

    public int getECPM() {
        return mRewardedAD.getECPM();
    }

    public String getECPMLevel() {
        return mRewardedAD.getECPMLevel();
    }

    public Map<String, Object> getExts() {
        return mRewardedAD.getExts();
    }

    public void close() {

    }

    @Override
    public void load(Activity activity, AdStateListener listener) {
        load();
    }

    @Override
    public void destroy() {
        close();
    }

    @Override
    public Map<String, Object> getExtras() {
        return getExts();
    }

    @Override
    public void onError(int code, String msg) {

    }
}
