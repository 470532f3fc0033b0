/*
 * A ViewPager whose paging can be switched off. While locked it neither intercepts nor handles
 * touches, so swipes never change the page.
 */
package com.obtazo.swiftlink.mirror.ui.tvplay;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 增加禁止滑动功能
 */
public class PlayerViewPager extends ViewPager {

    private boolean locked = false;

    public PlayerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!locked) {
            try {
                // An IllegalArgumentException from the base pager is logged and treated as not
                // intercepting, rather than passed on.
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                Log.e("onInterceptTouchEvent : ", e.toString());
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !locked && super.onTouchEvent(ev);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

}
