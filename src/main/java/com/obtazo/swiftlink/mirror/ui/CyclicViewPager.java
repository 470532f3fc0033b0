package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager built for CyclicPagerAdapter's padded pages. The public setCurrentItem takes real
 * indexes and adds the padding offset. A page-change listener jumps, without animation, from a
 * padding page to the matching real page once scrolling stops, and keeps an optional DotIndicator
 * on the real index. A DataSetObserver updates the dot count and starts or stops autoplay, which
 * calls next() every interval. The listener and observer are added on attach or in setAdapter and
 * removed on detach.
 */
public class CyclicViewPager extends ViewPager {
    private boolean mEnableAutoPlay = false;
    /**
     * Autoplay delay in milliseconds.
     */
    private int mAutoPlayInterval = 3000;
    /**
     * Non-null exactly while an autoplay run is scheduled; startAutoPlay posts only when it is
     * null, so repeated starts do not stack timers.
     */
    private AutoPlayRunnable mAutoPlayRunnable;
    private CyclicPagerAdapter mCyclicPagerAdapter;
    private DotIndicator mDotIndicator;
    /**
     * Tracks whether mDataSetObserver is on the current adapter so that setAdapter, attach and
     * detach neither register it twice nor unregister it when absent.
     */
    private boolean mObserverRegistered = false;
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int count = getRealCount();
            if (mDotIndicator != null) {
                mDotIndicator.setDotNumber(count);
            }
            // Autoplay needs at least two real pages; otherwise any pending run is cancelled.
            if (count > 1 && mEnableAutoPlay) {
                startAutoPlay();
            } else {
                stopAutoPlay();
            }
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A zero pixel offset means the pager has settled exactly on a page.
            if (positionOffsetPixels == 0) {
                if (mCyclicPagerAdapter != null) {
                    int count = mCyclicPagerAdapter.getCount();
                    if (count != mCyclicPagerAdapter.getRealCount()) {
                        // With real count 3 and count 5, settling on page 0 (copy of the last)
                        // jumps to page 3, and settling on page 4 (copy of the first) jumps to
                        // page 1. post() runs the jump after the current scroll callback returns.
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
                                // Subtracting one converts the padded position to the real index
                                // for the dots.
                                mDotIndicator.setDotIndex(position - 1);
                            }
                        }
                        return;
                    }
                }
                // Without padding the position is already the real index.
                if (mDotIndicator != null) {
                    mDotIndicator.setDotIndex(position);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public CyclicViewPager(@NonNull Context context) {
        super(context);
    }

    public CyclicViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAutoPlay(boolean enable) {
        mEnableAutoPlay = enable;
        if (mEnableAutoPlay) {
            if (getRealCount() > 1) {
                startAutoPlay();
            }
        } else {
            stopAutoPlay();
        }

    }

    public void setAutoPlayInterval(int interval) {
        mAutoPlayInterval = interval;
    }

    private void startAutoPlay() {
        if (mAutoPlayRunnable == null) {
            mAutoPlayRunnable = new AutoPlayRunnable();
            // The first advance comes one full interval after starting.
            postDelayed(mAutoPlayRunnable, mAutoPlayInterval);
        }
    }

    private void stopAutoPlay() {
        if (mAutoPlayRunnable != null) {
            removeCallbacks(mAutoPlayRunnable);
            // Clearing the reference lets a later startAutoPlay schedule a new run.
            mAutoPlayRunnable = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(mOnPageChangeListener);

        PagerAdapter adapter = getAdapter();
        // setAdapter may already have registered the observer, so the flag prevents a second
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

    @Override
    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter oldAdapter = getAdapter();
        if (oldAdapter != null && mObserverRegistered) {
            oldAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        // Cleared before super.setAdapter so the old adapter's state cannot leak into the new one.
        mObserverRegistered = false;
        mCyclicPagerAdapter = null;
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
            mObserverRegistered = true;
            if (adapter instanceof CyclicPagerAdapter) {
                mCyclicPagerAdapter = (CyclicPagerAdapter) adapter;
                if (mCyclicPagerAdapter.getRealCount() != mCyclicPagerAdapter.getCount()) {
                    // Starts on page 1, the first real page, instead of the padding page at 0.
                    super.setCurrentItem(1);
                }
            }
        }
        // Called directly so the dots and autoplay match the new adapter at once, since
        // registering the observer does not fire it.
        mDataSetObserver.onChanged();
    }

    @Override
    public void setCurrentItem(int item) {
        // The argument is a real index; values outside 0 to real count minus one are ignored.
        int index = toAdapterPosition(item);
        if (index >= 0) {
            super.setCurrentItem(index);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int index = toAdapterPosition(item);
        if (index >= 0) {
            super.setCurrentItem(index, smoothScroll);
        }
    }

    /**
     * Maps a real index to an adapter position, e.g. with 3 real pages padded: 0 gives 1 and 2
     * gives 3, while 3 or -1 gives -1. Without padding the index is returned unchanged.
     */
    private int toAdapterPosition(int item) {
        int count = getRealCount();
        if (item >= 0 && item < count) {
            if (mCyclicPagerAdapter != null && (mCyclicPagerAdapter.getCount() != mCyclicPagerAdapter.getRealCount())) {
                item += 1;
            }
            return item;
        }
        return -1;
    }

    public CyclicPagerAdapter getCyclicPagerAdapter() {
        return mCyclicPagerAdapter;
    }

    public void setDotIndicator(DotIndicator indicator) {
        mDotIndicator = indicator;
    }

    /**
     * Uses the cyclic adapter's real count when present, else the plain adapter's count, else 0.
     */
    private int getRealCount() {
        PagerAdapter adapter = getAdapter();
        if (mCyclicPagerAdapter != null) {
            return mCyclicPagerAdapter.getRealCount();
        } else if (adapter != null) {
            return adapter.getCount();
        } else {
            return 0;
        }
    }

    public void next() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // Works in adapter positions and calls super directly, so it can step onto a padding
            // page; the page listener then wraps it. On the last position it does nothing.
            int index = getCurrentItem() + 1;
            if (index < adapter.getCount()) {
                super.setCurrentItem(index);
            }
        }
    }

    public void prev() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // Like next(), it can land on padding page 0, which the listener turns into the real
            // last page.
            int index = getCurrentItem() - 1;
            if (index >= 0) {
                super.setCurrentItem(index);
            }
        }
    }


    private class AutoPlayRunnable implements Runnable {
        @Override
        public void run() {
            // Checks the flag on each run so a run already posted stops rescheduling once autoplay
            // is disabled; otherwise it advances and reposts itself.
            if (mEnableAutoPlay) {
                next();
                postDelayed(this, mAutoPlayInterval);
            }
        }
    }


}
