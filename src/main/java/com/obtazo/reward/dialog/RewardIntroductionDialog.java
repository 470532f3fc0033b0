/*
 * Presents a two-page introduction to the reward feature in a ViewPager inside a DialogFragment,
 * with a row of dot indicators below the pages. Page changes, whether by swiping or by the first
 * page's continue button, rebuild the dots and request a relayout. A layout-change listener
 * resizes the window to the tallest height seen so far. The second page either closes the dialog
 * or opens RewardsActivity and then closes. The page adapter is built in the Context constructor,
 * or in onAttach when the no-argument constructor was used.
 */
package com.obtazo.reward.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.reward.R;
import com.obtazo.reward.activty.RewardsActivity;

import java.util.ArrayList;

public class RewardIntroductionDialog extends DialogFragment {
    private ViewPager                   mViewPager;
    private LinearLayout                mDialogLayout;
    private Context                     mContext;
    private RewardPagerAdapter          mAdapter;
    private ImageView[]                 mIndicator;

    private int                         mHeight = 0;
    /**
     * The no-argument constructor lets the framework recreate the fragment; onAttach then builds
     * the adapter because mAdapter is still null.
     */
    public RewardIntroductionDialog() {
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Guarded so an adapter built by the Context constructor is kept rather than replaced on
        // attach.
        if (mAdapter == null) {
            mContext = context;
            ArrayList<Integer> pages = new ArrayList<>();
            pages.add(R.layout.dialog_reward_introduction_first_layout);
            pages.add(R.layout.dialog_reward_introduction_second_layout);
            mAdapter = new RewardPagerAdapter(mContext, pages);
        }
    }
    public RewardIntroductionDialog(Context context) {
        mContext = context;
        ArrayList<Integer> pages = new ArrayList<>();
        pages.add(R.layout.dialog_reward_introduction_first_layout);
        pages.add(R.layout.dialog_reward_introduction_second_layout);
        mAdapter = new RewardPagerAdapter(mContext, pages);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        View view = inflater.inflate(R.layout.dialog_reward_introduction_layout, (ViewGroup) window.findViewById(android.R.id.content), false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Height starts at 0; the layout-change listener below sets the real height once the pager
        // has been laid out.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 0);
        window.setDimAmount(0.35f);
        return view;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = view.findViewById(R.id.viewPage);
        mDialogLayout = view.findViewById(R.id.dialogLayout);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Keeps the largest pager-plus-dots height, so switching to a shorter page does
                // not shrink the dialog; e.g. 640 for page one then 540 for page two leaves the
                // window at 640.
                int height = mViewPager.getHeight() + mDialogLayout.getHeight();
                if (mHeight < height) {
                    mHeight = height;
                }
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, mHeight);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                initIndicator(position);
                // Requests a new layout pass so the height of the newly selected page can reach
                // the layout-change listener above.
                view.requestLayout();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        initIndicator(0);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Disables back-key and outside-tap dismissal, leaving the second page's buttons as the
        // only way to close.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }
    private void initIndicator(int index) {
        // The dot count is fixed at two, matching the two pages given to the adapter.
        mIndicator = new ImageView[2];
        // All old dots are discarded and recreated; the dot at index uses the focused drawable and
        // the rest use the normal one.
        mDialogLayout.removeAllViewsInLayout();
        for (int i = 0; i < mIndicator.length; i++) {
            // Sizes and margins are raw pixels, not scaled by density.
            LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(20, 20);
            sParams.setMargins(8, 0, 8, 0);
            ImageView iv = new ImageView(mContext);
            mIndicator[i] = iv;
            if (i == index) {
                mIndicator[i].setBackgroundResource(R.drawable.tour_point_force);
            } else {
                mIndicator[i].setBackgroundResource(R.drawable.tour_point_normal);
            }
            mDialogLayout.addView(iv, sParams);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * A non-static inner class, so its button handlers can drive the outer fragment's pager,
     * indicator and dismiss; its own mContext shadows the fragment's field.
     */
    public class RewardPagerAdapter extends PagerAdapter {

        private final LayoutInflater mInflater;
        private Context mContext;
        private ArrayList<Integer> mPages = new ArrayList<>();
        public RewardPagerAdapter(Context context, ArrayList<Integer> pages) {
            mContext = context;
            mPages = pages;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return mPages.size();
        }
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Handlers are attached according to which layout the page uses rather than its
            // position.
            View parentView = mInflater.inflate(mPages.get(position), null);
            if (mPages.get(position) == R.layout.dialog_reward_introduction_first_layout) {
                parentView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(1);
                        // The page-change listener also rebuilds the dots on this switch; this
                        // call sets them right away.
                        initIndicator(1);
                    }
                });
            }
            if (mPages.get(position) == R.layout.dialog_reward_introduction_second_layout) {
                parentView.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
                parentView.findViewById(R.id.btnGetReward).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both this button and btnViewAccount open RewardsActivity with the
                        // fragment's context and then close the dialog.
                        mContext.startActivity(new Intent(mContext, RewardsActivity.class));
                        dismiss();
                    }
                });
                parentView.findViewById(R.id.btnViewAccount).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mContext.startActivity(new Intent(mContext, RewardsActivity.class));
                        dismiss();
                    }
                });
            }
            container.addView(parentView);
            return parentView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
