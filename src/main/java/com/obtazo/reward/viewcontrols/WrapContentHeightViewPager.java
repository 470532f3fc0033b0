/*
 * ViewPager whose height wraps its tallest page instead of filling the space it is offered.
 */
package com.obtazo.reward.viewcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(@NonNull Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no pages the height stays 0.
        int mHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View mChildView = getChildAt(i);
            // Each page is measured with unconstrained height to find its natural height.
            mChildView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Padding is added per page; for example pages of 200 and 350 pixels with 10 top and
            // 10 bottom padding give 370.
            int h = mChildView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (h > mHeight) {
                mHeight = h;
            }
        }

        //set height to the tallest page in the ViewPager
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
