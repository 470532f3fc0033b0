/*
 * Binds a list of reward items to a RecyclerView, one RewardItemView per row, and pushes the
 * user's current coin total into every item so the rows can redraw against it. The caller's list
 * and click listener are held by reference. setCurrentCoins changes the items in place, then
 * triggers a full rebind through onBindViewHolder.
 */
package com.obtazo.reward.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.reward.R;
import com.obtazo.reward.entity.RewardItem;
import com.obtazo.reward.viewcontrols.RewardItemView;

import java.util.ArrayList;

public class RewardsListAdapter extends RecyclerView.Adapter {
    private Context mContext;
    private ArrayList<RewardItem> mRewardItems = new ArrayList<>();
    private RewardItemView.onClickListener mOnClickListener;
    public RewardsListAdapter(Context context, ArrayList<RewardItem> rewardItems, RewardItemView.onClickListener onClickListener) {
        mContext = context;
        mRewardItems = rewardItems;
        mOnClickListener = onClickListener;
    }
    /**
     * Gives every item the same total before notifying, so each row rebinds with the new value;
     * with an empty list only the notify runs.
     */
    public void setCurrentCoins(int doneCoins) {
        for (RewardItem item : mRewardItems) {
            item.setCurrentCoin(doneCoins);
        }
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GridItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_layout_reward_item, parent, false));
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The layout inflated in onCreateViewHolder must have a RewardItemView as its root, or
        // this cast throws.
        RewardItemView rewardItemView = (RewardItemView) holder.itemView;
        rewardItemView.setViewContent(mRewardItems.get(position));
        rewardItemView.setListener(mOnClickListener);
    }
    @Override
    public int getItemCount() {
        return mRewardItems.size();
    }
    static class GridItemViewHolder extends RecyclerView.ViewHolder{
        RewardItemView rewardItemView;
        public GridItemViewHolder(View itemView) {
            super(itemView);
            rewardItemView = (RewardItemView) itemView;
        }
    }
}
