/*
 * Lays out RecyclerView items in a linear list but reports that vertical scrolling is impossible,
 * so the RecyclerView does not scroll vertically itself; horizontal scrolling keeps the default
 * behavior.
 */
package com.obtazo.swiftlink.mirror.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NoScrollLinearLayoutManager extends LinearLayoutManager {

    public NoScrollLinearLayoutManager(Context context) {
        super(context);
    }

    public NoScrollLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
