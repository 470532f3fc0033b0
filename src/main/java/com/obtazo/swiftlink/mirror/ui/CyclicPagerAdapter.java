/*
 * Pads the real pages with two extra pages when cyclic mode is on and there is more than one real
 * page. Page 0 shows the last real item and the final page shows the first, so a pager can jump
 * silently from a copy to its real page to wrap around. Subclasses supply getRealCount and
 * instantiateRealItem, which work with real indexes only.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public abstract class CyclicPagerAdapter extends PagerAdapter {
    private boolean mEnableCyclic = true;

    public void setEnableCyclic(boolean enableCyclic) {
        this.mEnableCyclic = enableCyclic;
    }

    @Override
    public final int getCount() {
        if (mEnableCyclic) {
            int count = getRealCount();
            // With zero or one real page no padding is added, so count equals real count and no
            // index shift happens.
            if (count > 1) {
                count += 2;
            }
            return count;
        }
        return getRealCount();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The instantiated object must be the page View itself; destroyItem casts it to View and
        // removes it from the container.
        return view == object;
    }

    @NonNull
    @Override
    public final Object instantiateItem(@NonNull ViewGroup container, int position) {
        int count = getCount();
        int realCount = getRealCount();
        if (count != realCount) {
            // Shifts by one and maps the padding pages to their copies, e.g. real count 3 with
            // count 5: positions 0..4 become 2, 0, 1, 2, 0.
            position--;
            if (position < 0) {
                position = realCount - 1;
            } else if (position == realCount) {
                position = 0;
            }
        }
        return instantiateRealItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public abstract int getRealCount();

    public abstract Object instantiateRealItem(ViewGroup container, int position);
}
