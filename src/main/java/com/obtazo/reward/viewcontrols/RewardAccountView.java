/*
 * Custom view showing the user's coin balance with an earn button that plays a rewarded video
 * through RewardPlatformManager. The host pushes in the balance, the count of videos already
 * watched and the intended reward, and learns of each earn tap through OnEarnClickListener.
 * Inflation and button wiring happen only in the two-argument constructor, the one used when
 * inflating from XML.
 */
package com.obtazo.reward.viewcontrols;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.obtazo.reward.R;
import com.obtazo.reward.RewardPlatformManager;

public class RewardAccountView extends LinearLayout  {

    private Context mContext;
    private TextView mTxtCoinCounts;
    private Button mBtnEarn;
    private LinearLayout mLayoutCoinInfo;
    /**
     * mRewardTimes is the number of videos already watched, supplied by setWatchRewardTimes; the
     * earn button stops allowing videos at 5.
     */
    private int mCoins = 0, mIntendRewardCoins = 0, mRewardTimes = 0;
    private OnEarnClickListener mOnEarnClickListener = null;
    private boolean mIsGetCoinError = false;

    public RewardAccountView(Context context) {
        super(context);
    }

    public RewardAccountView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RewardAccountView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        LayoutInflater mInflater = LayoutInflater.from(context);
        View rootView = mInflater.inflate(R.layout.layout_reward_account, this);

        mTxtCoinCounts = rootView.findViewById(R.id.txtCoinCounts);
        mBtnEarn = rootView.findViewById(R.id.btnEarn);
        mLayoutCoinInfo = rootView.findViewById(R.id.layoutCoinInfo);

        mBtnEarn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isClickSuccess = false;
                // At five or more watches the daily-limit toast is shown and both the video and
                // the listener are skipped; a count of 4 still allows one more try.
                if (mRewardTimes < 5){
                    if (RewardPlatformManager.getInstance().isContentReady()) {
                        isClickSuccess = true;

                        // The view's context must be an Activity here, because the video is shown
                        // from it.
                        RewardPlatformManager.getInstance().showRewardedVideo((Activity) mContext);
                    }

                    // The listener hears every tap below the limit, with false when no video was
                    // ready to show.
                    if (mOnEarnClickListener != null) {
                        mOnEarnClickListener.onClick(isClickSuccess);
                    }
                } else {
                    String message = context.getString(R.string.opportunity_everyday);
                    Toast.makeText(context,message,Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void setCoins(int coins) {
        mCoins = coins;
        mTxtCoinCounts.setText(String.valueOf(coins));

        // Re-lays out the coin row so it can resize to a longer or shorter number.
        mLayoutCoinInfo.requestLayout();
    }

    public int getCoins() {
        // When the error flag is set the getter reports -1 instead of the stored balance.
        if (mIsGetCoinError) {
            return -1;
        }

        return mCoins;
    }

    public void setWatchRewardTimes(int times){
        mRewardTimes = times;
    }

    public void setOnEarnClickListener(OnEarnClickListener onEarnClickListener) {
        mOnEarnClickListener = onEarnClickListener;
    }

    public int getIntendRewardCoins() {
        return mIntendRewardCoins;
    }

    /**
     * Only stored for the host to read back; nothing in this view displays it.
     */
    public void setIntendRewardCoins(int coins) {
        mIntendRewardCoins = coins;
    }

    public interface OnEarnClickListener {
        void onClick(boolean isClickSuccess);
    }
}
