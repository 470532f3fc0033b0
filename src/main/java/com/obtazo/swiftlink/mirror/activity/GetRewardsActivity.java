/*
 * Runs the rewards screen on top of the base RewardsActivity and keeps its counters and expiry
 * time in the MirrorApplication singleton. onCreate prepares the warning text and starts loading
 * an interstitial. onResume resets the daily watch counter when the date has changed and shows the
 * stored expiry time. An earn click either shows the interstitial, and closing it awards coins, or
 * records one more reward-ad watch. Spending coins moves the stored expiry time forward.
 */
package com.obtazo.swiftlink.mirror.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.obtazo.reward.activty.RewardsActivity;
import com.obtazo.reward.entity.RewardItem;
import com.obtazo.swiftlink.mirror.MirrorApplication;
import com.obtazo.swiftlink.mirror.R;
import com.obtazo.swiftlink.mirror.ad.external.ExternalADManager;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADListener;
import com.obtazo.swiftlink.mirror.ad.external.InterstitialADShower;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetRewardsActivity extends RewardsActivity implements InterstitialADListener {

    /**
     * Coins granted by onADClosed each time an interstitial is closed.
     */
    private static final int sInterstitialADCoins = 2;

    private ExternalADManager mExternalADManager = ExternalADManager.getInstance();

    /**
     * Replaced by a fresh load after every show; when it is null, an earn click only shows
     * mNoAdvWarning.
     */
    private InterstitialADShower mInterstitialADShower = null;


    private String mNoAdvWarning;
    /**
     * Copied from the last onEarnClick so that onADLoadFailed warns only when that click depended
     * on the interstitial.
     */
    private boolean mHasRewardAdv;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Built once here because both onEarnClick and onADLoadFailed show the same text.
        mNoAdvWarning = getResources().getString(R.string.fail_to_load_rewards) + "\n\n"
                + getResources().getString(R.string.try_again);

        // Passing this activity as the listener routes load, failure and close callbacks to the
        // methods at the bottom of the class.
        mInterstitialADShower = mExternalADManager.loadInterstitialADAlways(this,
                ExternalADManager.PositionInterstitial.Common, this);
    }

    protected void onResume() {
        super.onResume();

        // Resets the counter first, so the base class never receives the previous day's count.
        initWatchRewardTimes();
        setExpireDate();
    }

    @Override
    public void onSpendCurrencyFinished(int spendType, int coins, boolean dismissPopup,
                                        RewardItem rewardItem) {
        super.onSpendCurrencyFinished(spendType, coins, dismissPopup, rewardItem);

        // Extension starts from the later of the stored expiry and now, so an expiry that has
        // already passed is counted from the current moment. For example, an expiry of yesterday
        // becomes now before rewardItem.getTimeInMillis computes the new value.
        if (spendType > 0 && !dismissPopup) {
            long time = MirrorApplication.getInstance().getRewardAdTime();

            if (time < System.currentTimeMillis()) {
                time = System.currentTimeMillis();
            }

            MirrorApplication.getInstance().setRewardAdTime(rewardItem.getTimeInMillis(time));
            setExpireDate();
        }
    }

    private String getRewardADExpireDate(long timeInMillis) {
        String enjoy = (String) getResources().getText(R.string.enjoy_your_rewards);
        // Uses a 24-hour timestamp that replaces the "[time]" token in the enjoy text, placed
        // under the congratulation line.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timeInMillis).toString();
        String congratulation = (String) getResources().getText(R.string.congratulation_your_rewards);
        return congratulation + "\n" + enjoy.replace("[time]", time);
    }

    /**
     * The day key is yyyy-MM-dd in the default time zone. equalsIgnoreCase returns false for a
     * null stored value, so the first run also stores today and sets the count to 0.
     */
    private void initWatchRewardTimes() {
        String storedData = MirrorApplication.getInstance().getRewardTimestamp();
        String currentData = new SimpleDateFormat("yyyy-MM-dd").format(
                new Date(System.currentTimeMillis()));
        if (!currentData.equalsIgnoreCase(storedData)) {
            MirrorApplication.getInstance().setRewardTimestamp(currentData);
            MirrorApplication.getInstance().setWatchRewardTimes(0);
        }
        setWatchRewardTimes(MirrorApplication.getInstance().getWatchRewardTimes());
    }

    public void setExpireDate() {
        long expireTime = MirrorApplication.getInstance().getRewardAdTime();
        // Shows a 12-hour clock with an AM/PM marker, which differs from the 24-hour text built in
        // getRewardADExpireDate.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
        String date = dateFormat.format(expireTime);
        setExpireDate(date);
    }

    @Override
    protected void onEarnClick(boolean hasRewardAdv) {
        super.onEarnClick(hasRewardAdv);

        mHasRewardAdv = hasRewardAdv;

        if (!hasRewardAdv) {

            if (mInterstitialADShower != null) {

                // A new interstitial is requested right after showing so that the next click has
                // one ready; the arguments 5 and null are passed as they are.
                mInterstitialADShower.show(this, 5, null);
                mInterstitialADShower = mExternalADManager.loadInterstitialADAlways(this,
                        ExternalADManager.PositionInterstitial.Common, this);

            } else {

                Toast.makeText(this, mNoAdvWarning, Toast.LENGTH_LONG).show();
            }

        } else {

            // Increments the base-class counter and then saves it, so the daily count survives a
            // restart until initWatchRewardTimes sees a new date.
            increaseRewardTimes();
            MirrorApplication.getInstance().setWatchRewardTimes(getWatchRewardTimes());
        }
    }

    protected void onDestroy() {
        // Releases the current interstitial before the base teardown runs.
        mExternalADManager.destroyInterstitialAD(mInterstitialADShower);
        super.onDestroy();
    }

    @Override
    public void onADClosed() {
        awardCurrency(sInterstitialADCoins);
    }


    @Override
    public void onADLoaded() {

    }

    @Override
    public void onADLoadFailed(int errCode) {
        if (!mHasRewardAdv) {

            Toast.makeText(this, mNoAdvWarning, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADOpened() {

    }
}
