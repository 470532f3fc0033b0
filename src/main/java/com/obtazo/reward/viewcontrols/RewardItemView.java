/*
 * Square grid cell that shows one RewardItem: its coin cost, its duration text and an action
 * button that is enabled only when the item's balance covers the cost. Button taps on redeem items
 * are passed, with the bound item, to the registered listener.
 */
package com.obtazo.reward.viewcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obtazo.reward.R;
import com.obtazo.reward.entity.RewardItem;
import com.obtazo.reward.entity.RewardType;

public class RewardItemView extends SquareLinearLayout {

    private Context mContext;
    private TextView mTxtCoins, mTxtTime;
    private Button mBtnReward;

    private onClickListener mOnClickListener;
    private RewardItem mRewardItem;

    public RewardItemView(Context context) {
        super(context);
    }

    public RewardItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RewardItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs){
        mContext = context;

        LayoutInflater mInflater = LayoutInflater.from(context);
        View rootView = mInflater.inflate(R.layout.layout_reward_item, this);

        mTxtCoins = rootView.findViewById(R.id.txtCoins);
        mTxtTime = rootView.findViewById(R.id.txtTime);
        mBtnReward = rootView.findViewById(R.id.btnReward);

        // The handler reads mRewardItem, so setViewContent must run before the button can be
        // tapped.
        mBtnReward.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items of any other type, such as purchase, ignore taps here.
                if (mRewardItem.getRewardType() == RewardType.redeem){
                    if (mOnClickListener != null){
                        mOnClickListener.onRedeem(mRewardItem);
                    }
                }
            }
        });
    }

    public void setViewContent(RewardItem rewardItem) {
        mRewardItem = rewardItem;

        mTxtCoins.setText(String.valueOf(rewardItem.getCoins()));
        mTxtTime.setText(rewardItem.getTimeString());
        // Reflects the balance stored on the item at bind time, so setCurrentCoin on the item must
        // come before this call for the state to be current.
        mBtnReward.setEnabled(rewardItem.getEnable());

        mBtnReward.setText(rewardItem.getRewardButtonTextResId());
        // A zero id means no drawable; the button then keeps whatever left drawable it already
        // had.
        if (rewardItem.getRewardButtonDrawableLeftResId() != 0) {
            mBtnReward.setCompoundDrawablesWithIntrinsicBounds(rewardItem.getRewardButtonDrawableLeftResId(), 0, 0, 0);
        }
    }

    public interface onClickListener{
        void onRedeem(RewardItem rewardItem);
    }

    public void setListener(onClickListener listener){
        mOnClickListener = listener;
    }
}
