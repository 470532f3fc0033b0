/*
 * Builds a tab view from item_tab whose title comes from index 3 of the ReceiverTabItem styleable
 * and whose selection shows as a bold title and a visible indicator. Clicks land on the inner
 * title view and are forwarded to the listener given through setOnClickListener, with the TabItem
 * itself passed as the clicked view.
 */
package com.obtazo.swiftlink.mirror.tv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtazo.swiftlink.mirror.tv.R;

public class TabItem extends FrameLayout {

    private TextView mTitle;
    private View mIndicator;
    private View.OnClickListener mOnClickListener;

    public TabItem (Context context) {
        this(context, null);
    }

    public TabItem (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabItem (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init (Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.item_tab, this);
        mIndicator = findViewById(R.id.indicator);
        mTitle = (TextView) findViewById(R.id.title);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ReceiverTabItem);
            String title = ta.getString(3);
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            }
            ta.recycle();
        }

        // Only the title is wired for clicks; taps on the rest of the frame do not reach the
        // stored listener.
        mTitle.setOnClickListener(new OnClickListener() {
            @Override public void onClick (View v) {
                if (mOnClickListener != null) {
                    mOnClickListener.onClick(TabItem.this);
                }
            }
        });
    }

    @Override public void setOnClickListener (OnClickListener l) {
        // Stores the listener instead of calling super, so this call never makes the frame itself
        // clickable.
        mOnClickListener = l;
    }

    @Override public void setSelected (boolean selected) {
        super.setSelected(selected);
        mTitle.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        mIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
