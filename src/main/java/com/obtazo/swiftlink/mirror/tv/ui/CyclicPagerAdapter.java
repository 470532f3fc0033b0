/*
 * Base adapter for looping pagers: when cyclic mode is on and there are at least two real items,
 * it adds one padding page at each end. It maps every pager position back to a real index before
 * asking the subclass to build the page. Subclasses supply the real count and build real items,
 * and each page object must be the View added to the container.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class CyclicPagerAdapter extends PagerAdapter {

    private boolean mEnableCyclic = true;

    public abstract int getRealCount();

    public abstract Object instantiateRealItem(ViewGroup container, int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Treats the page object as the View added in instantiateRealItem, matching the identity
        // check in isViewFromObject.
        container.removeView((View) object);
    }

    @Override
    public final int getCount() {
        if (mEnableCyclic) {
            int count = getRealCount();
            // Three real items give five pages; zero or one real item gets no padding.
            return count > 1 ? count + 2 : count;
        }
        return getRealCount();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int count = getCount();
        int realCount = getRealCount();
        int cyclicPosition = position;
        // Padding exists only when the counts differ; with 3 real items and 5 pages, position 0
        // maps to 2, positions 1 to 3 map to 0 to 2, and position 4 maps to 0.
        if (count != realCount) {
            if (--cyclicPosition < 0) {
                cyclicPosition = realCount - 1;
            } else if (cyclicPosition == realCount) {
                cyclicPosition = 0;
            }
        }
        return instantiateRealItem(container, cyclicPosition);
    }

    public void setEnableCyclic(boolean enableCyclic) {
        mEnableCyclic = enableCyclic;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
