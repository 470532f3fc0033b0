/*
 * ViewPager that works with CyclicPagerAdapter to loop through pages, can advance on its own and
 * keeps a DotIndicator in step. When the adapter has padding pages, setAdapter starts on page 1.
 * When a scroll comes to rest on a padding page, the listener jumps without animation to the real
 * page it copies. The public setCurrentItem overloads take real indexes and shift them past the
 * padding. A DataSetObserver keeps the dot count and auto-play in line with the real item count.
 * The listener and observer are added on attach and removed on detach, and mObserverRegistered
 * keeps the observer from being registered twice.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CyclicViewPager extends ViewPager {

    /**
     * Non-null only while the current adapter is a CyclicPagerAdapter; cleared on every
     * setAdapter.
     */
    private CyclicPagerAdapter mCyclicPagerAdapter;

    private DotIndicator mDotIndicator;

    private boolean mEnableAutoPlay = false;

    /**
     * Delay in milliseconds between automatic advances.
     */
    private int mAutoPlayInterval = 3000;
    /**
     * Non-null exactly while a callback is posted, so startAutoPlay never posts a second one.
     */
    private AutoPlayRunnable mAutoPlayRunnable;

    private boolean mObserverRegistered = false;


    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Called on every adapter data change and once directly from setAdapter; auto-play
            // needs at least two real items.
            int count = getRealCount();
            if (mDotIndicator != null) {
                mDotIndicator.setDotNumber(count);
            }
            if (count > 1 && mEnableAutoPlay) {
                startAutoPlay();
            } else {
                stopAutoPlay();
            }
        }
    };

    private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Acts only when a scroll has come fully to rest on a page (offset of 0 px).
            if (positionOffsetPixels == 0) {
                if (mCyclicPagerAdapter != null) {
                    int count = mCyclicPagerAdapter.getCount();
                    if (count != mCyclicPagerAdapter.getRealCount()) {
                        // With 3 real items and 5 pages, resting on page 0 (a copy of the last
                        // real item) jumps to page 3, and resting on page 4 jumps to page 1.
                        // Posting delays the jump until this callback returns, and super is used
                        // so the jump skips the real-index shift.
                        if (position == 0) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    CyclicViewPager.super.setCurrentItem(count - 2, false);
                                }
                            });
                        } else if (position == count - 1) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    CyclicViewPager.super.setCurrentItem(1, false);
                                }
                            });
                        } else {
                            if (mDotIndicator != null) {
                                // Inner pages 1 to count-2 map to dots 0 to count-3.
                                mDotIndicator.setDotIndex(position - 1);
                            }
                        }
                        return;
                    }
                }
                // Without padding, each page index is its own dot index.
                if (mDotIndicator != null) {
                    mDotIndicator.setDotIndex(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {

        }
    };

    public CyclicViewPager(Context context) {
        super(context);
    }

    public CyclicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the real count of a cyclic adapter, otherwise the plain adapter's count, or 0 with
     * no adapter.
     */
    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (mCyclicPagerAdapter != null) {
            return mCyclicPagerAdapter.getRealCount();
        } else if (adapter != null) {
            return adapter.getCount();
        }
        return 0;
    }

    /**
     * Turns a real index into a pager position, adding 1 when padding pages exist; with 3 real
     * items, index 2 gives 3 and index 3 gives -1, which the setCurrentItem overloads ignore.
     */
    private int getRealIndex(int cycleIndex) {
        int realCount = getRealCount();
        if (cycleIndex >= 0 && cycleIndex < realCount) {
            if (mCyclicPagerAdapter != null && mCyclicPagerAdapter.getCount() != mCyclicPagerAdapter.getRealCount()) {
                return cycleIndex + 1;
            } else {
                return cycleIndex;
            }
        }
        return -1;
    }

    private void startAutoPlay() {
        if (mAutoPlayRunnable == null) {
            postDelayed(mAutoPlayRunnable = new AutoPlayRunnable(), mAutoPlayInterval);
        }
    }

    private void stopAutoPlay() {
        if (mAutoPlayRunnable != null) {
            removeCallbacks(mAutoPlayRunnable);
            mAutoPlayRunnable = null;
        }
    }

    public CyclicPagerAdapter getCyclicPagerAdapter() {
        return mCyclicPagerAdapter;
    }

    /**
     * Moves by raw page, not real index, and does nothing on the last page; in cyclic mode,
     * landing on the trailing padding page makes the listener jump to page 1.
     */
    public void next() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int position = getCurrentItem() + 1;
            if (position < adapter.getCount()) {
                super.setCurrentItem(position);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(mOnPageChangeListener);
        PagerAdapter adapter = getAdapter();
        // If setAdapter already registered the observer before attach, the flag stops a second
        // registration.
        if (adapter != null && !mObserverRegistered) {
            adapter.registerDataSetObserver(mDataSetObserver);
            mObserverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(mOnPageChangeListener);
        PagerAdapter adapter = getAdapter();
        if (adapter != null && mObserverRegistered) {
            adapter.unregisterDataSetObserver(mDataSetObserver);
            mObserverRegistered = false;
        }
    }

    /**
     * Moves back by raw page and stops at page 0; in cyclic mode, landing on page 0 makes the
     * listener jump to count-2.
     */
    public void prev() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            int position = getCurrentItem() - 1;
            if (position >= 0) {
                super.setCurrentItem(position);
            }
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter oldAdapter = getAdapter();
        // The old adapter is unregistered only if this view registered it; the flag is then reset
        // either way.
        if (oldAdapter != null && mObserverRegistered) {
            oldAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mObserverRegistered = false;
        mCyclicPagerAdapter = null;
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
            mObserverRegistered = true;
            if (adapter instanceof CyclicPagerAdapter) {
                mCyclicPagerAdapter = (CyclicPagerAdapter) adapter;
                int count = mCyclicPagerAdapter.getRealCount();
                int itemCount = mCyclicPagerAdapter.getCount();
                if (count != itemCount) {
                    // Page 1 holds real item 0, so the user can still swipe back onto the copy of
                    // the last item.
                    super.setCurrentItem(1);
                }

            }
        }
        // Calling this directly updates the dots and auto-play for the new adapter at once; a null
        // adapter gives a count of 0 and stops auto-play.
        mDataSetObserver.onChanged();
    }

    public void setAutoPlayInterval(int autoPlayInterval) {
        mAutoPlayInterval = autoPlayInterval;
    }

    @Override
    public void setCurrentItem(int item) {
        item = getRealIndex(item);
        if (item >= 0) {
            super.setCurrentItem(item);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        item = getRealIndex(item);
        if (item >= 0) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    public void setDotIndicator(DotIndicator dotIndicator) {
        mDotIndicator = dotIndicator;
    }

    public void setEnableAutoPlay(boolean autoPlay) {
        mEnableAutoPlay = autoPlay;
        // With fewer than two real items nothing is posted yet; a later data change can still
        // start auto-play through the observer.
        if (mEnableAutoPlay) {
            if (getRealCount() > 1) {
                startAutoPlay();
            }
        } else {
            stopAutoPlay();
        }
    }

    /**
     * Reposts itself each interval while auto-play stays enabled; stopAutoPlay removes the pending
     * post and clears the field.
     */
    private class AutoPlayRunnable implements Runnable {

        @Override
        public void run() {
            if (mEnableAutoPlay) {
                next();
                postDelayed(this, mAutoPlayInterval);
            }
        }
    }
}
