/*
 * Vertical panel with a two-column grid of fixed reward options and an expiry date line. It builds
 * the option list itself, hands it to RewardsListAdapter with itself as the item click listener,
 * and relays each redeem callback to its own onClickListener, so a host only registers here. Coin
 * balance updates go straight to the adapter. As in the sibling views, only the two-argument
 * constructor inflates and wires anything.
 */
package com.obtazo.reward.viewcontrols;

import android.content.Context;

import app.popup.GridSpacingDecoration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.reward.R;
import com.obtazo.reward.UIUtils;
import com.obtazo.reward.adapter.RewardsListAdapter;
import com.obtazo.reward.entity.RewardItem;
import com.obtazo.reward.entity.RewardType;
import com.obtazo.reward.entity.TimeType;

import java.util.ArrayList;

public class RewardsView extends LinearLayout implements RewardItemView.onClickListener {

    private RecyclerView mRewardRecyclerView;
    private RewardsListAdapter mAdapter;
    private Context mContext;
    private onClickListener mOnClickListener;
    private TextView mTxtExpireDate;

    public RewardsView(Context context) {
        super(context);
    }

    public RewardsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RewardsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        // Must be set before getRewardsSettingList runs below, since that method reads its label
        // strings from mContext.
        mContext = context;

        LayoutInflater mInflater = LayoutInflater.from(context);
        View rootView = mInflater.inflate(R.layout.layout_rewards_view, this);

        mRewardRecyclerView = rootView.findViewById(R.id.rewardRecyclerView);
        mTxtExpireDate = rootView.findViewById(R.id.txtExpireDate);

        mAdapter = new RewardsListAdapter(context, getRewardsSettingList(), this);
        // Two columns, so the seven options fill four rows, the last holding a single cell.
        mRewardRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        mRewardRecyclerView.setAdapter(mAdapter);

        // The same 15dp gap, converted to pixels for the current screen density, is applied on all
        // four sides of each cell.
        int spacingInPixels = (int) UIUtils.dp2px(context, 15);
        mRewardRecyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels, spacingInPixels, spacingInPixels, spacingInPixels));
    }

    /**
     * Builds seven redeem options, four minute-based and one each for a day, a month and a year;
     * for example 30 coins buy 15 minutes and 780000 buy a year. Every item starts with a zero
     * balance and no button drawable.
     */
    private ArrayList<RewardItem> getRewardsSettingList() {
        ArrayList<RewardItem> rewardItems = new ArrayList<>();

        rewardItems.add(new RewardItem(30, 15, mContext.getString(R.string.minutes), TimeType.minutes, RewardType.redeem, R.string.redeem, 0));
        rewardItems.add(new RewardItem(60, 30, mContext.getString(R.string.minutes), TimeType.minutes, RewardType.redeem, R.string.redeem, 0));
        rewardItems.add(new RewardItem(110, 60, mContext.getString(R.string.minutes), TimeType.minutes, RewardType.redeem, R.string.redeem, 0));
        rewardItems.add(new RewardItem(210, 120, mContext.getString(R.string.minutes), TimeType.minutes, RewardType.redeem, R.string.redeem, 0));

        rewardItems.add(new RewardItem(2400, 1,  mContext.getString(R.string.day), TimeType.day,  RewardType.redeem, R.string.redeem, 0));
        rewardItems.add(new RewardItem(66000, 1, mContext.getString(R.string.month), TimeType.month, RewardType.redeem, R.string.redeem, 0));
        rewardItems.add(new RewardItem(780000, 1,mContext.getString(R.string.year), TimeType.year,  RewardType.redeem, R.string.redeem, 0));

        return rewardItems;
    }

    public void setCurrentCoins(int coins){
        mAdapter.setCurrentCoins(coins);
    }

    /**
     * Forwards a redeem callback to the host listener, or drops it when none is registered.
     */
    @Override
    public void onRedeem(RewardItem rewardItem) {
        if (mOnClickListener != null){
            mOnClickListener.onRedeem(rewardItem);
        }
    }

    /**
     * The text is shown as given, so the caller formats the date.
     */
    public void setExpireDate(String dateString){
        mTxtExpireDate.setText(dateString);
    }

    public void setOnRewardsClickListener(onClickListener listener) {
        mOnClickListener = listener;
    }

    public interface onClickListener{
        void onRedeem(RewardItem rewardItem);
    }
}
