/*
 * A ViewPager that can loop through its pages, advance them on a timer and keep a DotIndicator in
 * step. With a CyclicPagerAdapter whose getCount differs from getRealCount, positions 1 to count-2
 * hold the real pages and the two ends are spares. When a scroll settles on a spare, the pager
 * jumps without animation to the matching inner page. Public setCurrentItem calls take real
 * indexes, while internal moves call the superclass directly.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtazo.swiftlink.mirror.ui.CyclicPagerAdapter;

/**
 * AutoPlay ViewPager 无限循环滚动view，支持{@link DotIndicator}</br>
 * 设置{@link #setEnableAutoPlay(boolean)}开启自动播放
 */
public class CyclicViewPager extends ViewPager
{
    private boolean autoPlayEnabled = false;
    private CyclicPagerAdapter cyclicAdapter;
    private DotIndicator dotIndicator;
    private int autoPlayInterval = 3000;
    private AutoPlayTask autoPlayTask;
    private PagerAdapter observedAdapter;
    /**
     * dotIndicator is optional and is only updated when one has been set.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            // Runs on every data change and once from setAdapter. The dot count follows the real
            // page count, and auto play runs only when it is enabled and there are at least two
            // real pages.
            int num = getRealCount();

            if(dotIndicator != null){
                dotIndicator.setDotNumber(num);
            }

            if(num > 1 && autoPlayEnabled){
                startAutoPlay();
            }else{
                stopAutoPlay();
            }
        }
    };
    private OnPageChangeListener pageChangeListener = new OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            // Nothing happens until the scroll rests exactly on a page.
            if(positionOffsetPixels == 0){

                if(cyclicAdapter != null) {
                    final int count = cyclicAdapter.getCount();

                    // Worked case: with count 5 and real count 3, the real pages sit at positions
                    // 1 to 3. Resting on 0 jumps to 3, resting on 4 jumps to 1, and resting on 2
                    // selects dot 1. The jumps are posted so they run after this callback returns.
                    if(count != cyclicAdapter.getRealCount()){
                        if(position == 0){
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    CyclicViewPager.super.setCurrentItem(count - 2, false);
                                }
                            });
                        }else if(position == count - 1){
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    CyclicViewPager.super.setCurrentItem(1, false);
                                }
                            });
                        }
                        else if(dotIndicator != null){
                            dotIndicator.setDotIndex(position - 1);
                        }
                        return;
                    }
                }

                if(dotIndicator != null) {
                    dotIndicator.setDotIndex(position);
                }
            }
        }

        @Override
        public void onPageSelected(int position)
        {
        }
    };

    public CyclicViewPager(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    private int getRealCount(){
        PagerAdapter adapter = getAdapter();
        return cyclicAdapter != null
                ? cyclicAdapter.getRealCount()
                : adapter != null
                    ? adapter.getCount()
                    : 0;
    }

    /**
     * Converts a real index to an adapter position, adding one when spares exist. Anything outside
     * 0 to realCount-1 becomes -1, which the setCurrentItem overrides ignore. With real count 3
     * and spares, 2 becomes 3 and 3 becomes -1.
     */
    private int getRealIndex(int index){
        int realCount = getRealCount();
        if (index >= 0 && index < realCount)
        {
            if (cyclicAdapter != null && cyclicAdapter.getCount() != cyclicAdapter.getRealCount())
            {
                index += 1;
            }
        }
        else
        {
            index = -1;
        }
        return index;
    }

    /**
     * Keeps at most one adapter observed by unregistering the previous one first. Passing null
     * only detaches.
     */
    private void observeAdapter(@Nullable PagerAdapter adapter){
        if(observedAdapter != null){
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        observedAdapter = adapter;
        if(adapter != null){
            adapter.registerDataSetObserver(dataSetObserver);
        }
    }

    private void startAutoPlay(){

        // The null check keeps a single pending task, so repeated starts do not stack timers.
        if(autoPlayTask == null){
            autoPlayTask = new AutoPlayTask();

            postDelayed(autoPlayTask, autoPlayInterval);
        }
    }

    private void stopAutoPlay(){
        if(autoPlayTask != null){
            removeCallbacks(autoPlayTask);
            autoPlayTask = null;
        }
    }

    /**
     * Moves one adapter position forward with animation and stops at the last position. In looping
     * mode, reaching the trailing spare makes the page listener jump back to position 1.
     */
    public void next(){
        PagerAdapter adapter = getAdapter();
        if(adapter != null){
            int index = getCurrentItem() + 1;
            if (index < adapter.getCount()){
                super.setCurrentItem(index);
            }
        }
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        addOnPageChangeListener(pageChangeListener);
        observeAdapter(getAdapter());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(pageChangeListener);
        observeAdapter(null);
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter)
    {
        super.setAdapter(adapter);
        cyclicAdapter = null;
        observeAdapter(adapter);
        if (adapter != null)
        {
            if (adapter instanceof CyclicPagerAdapter)
            {
                cyclicAdapter = (CyclicPagerAdapter) adapter;

                // Starts on position 1, the first real page, so a spare page exists on the left
                // from the beginning.
                if(cyclicAdapter.getRealCount() != cyclicAdapter.getCount()){
                    super.setCurrentItem(1);
                }
            }
        }
        // Called directly because registering an observer does not fire it. Without this call, the
        // dots and auto play would keep the previous adapter's state.
        dataSetObserver.onChanged();
    }

    @Override
    public void setCurrentItem(int item)
    {
        item = getRealIndex(item);
        if (item >= 0)
        {
            super.setCurrentItem(item);
        }
    }

    public void setEnableAutoPlay(boolean enable){
        autoPlayEnabled = enable;
        if(autoPlayEnabled){
            if(getRealCount() > 1){
                startAutoPlay();
            }

        }else {
            stopAutoPlay();
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll)
    {
        item = getRealIndex(item);
        if (item >= 0)
        {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    public @Nullable CyclicPagerAdapter getCyclicPagerAdapter()
    {
        return cyclicAdapter;
    }

    /**
     * A task that is already waiting keeps its old delay. The new value applies from the next post
     * onward.
     */
    public void setAutoPlayInterval(int interval){
        autoPlayInterval = interval;
    }

    public void setDotIndicator(DotIndicator indicator){
        dotIndicator = indicator;
    }

    private class AutoPlayTask implements Runnable{

        @Override
        public void run() {
            // The task reschedules itself only while auto play is enabled, so disabling it ends
            // the loop at its next run.
            if(autoPlayEnabled){
                next();
                postDelayed(this, autoPlayInterval);
            }
        }
    }
}
